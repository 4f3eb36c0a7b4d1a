/*
 * Checks where the splash screen leads. Each test resets state through AppTestSupport, builds
 * SplashScreenActivity, lets five seconds pass on the main looper and reads the activity it
 * started. With the LOGIN_SP preferences emptied, the next screen must be LoginActivity. After
 * AppTestSupport.loggedIn it must be HomeActivity, and in skip, queue and display the row dated
 * one day back must be gone while the row dated now stays.
 */
package tokens.versionx.tokens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tokens.versionx.tokens.AppTestSupport.sql;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tokens.versionx.tokens.Activity.HomeActivity;
import tokens.versionx.tokens.Activity.LoginActivity;
import tokens.versionx.tokens.Activity.SplashScreenActivity;

/** The splash opens Login, or Home after clearing rows older than today. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    private Intent afterSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Five seconds of main-looper time lets any delayed post of up to that length run before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_SP", 0).edit().clear().commit();
        assertEquals(LoginActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void signedInOpensHomeAndDeletesOldRows() throws Exception {
        AppTestSupport.loggedIn();
        for (String table : new String[] {"skip", "queue", "display"}) {
            sql("INSERT INTO " + table + " (tkn, dt) VALUES ('old', NOW() - INTERVAL 1 DAY), ('new', NOW())");
        }
        assertEquals(HomeActivity.class.getName(), afterSplash().getComponent().getClassName());
        // The test waits until display has no 'old' row rather than checking at once. It then
        // expects each table to hold only 'new', which GROUP_CONCAT returns as exactly that
        // string.
        AppTestSupport.waitForSql("0", "SELECT COUNT(*) FROM display WHERE tkn = 'old'");
        for (String table : new String[] {"skip", "queue", "display"}) {
            assertEquals(table, "new", sql("SELECT GROUP_CONCAT(tkn) FROM " + table));
        }
    }
}
