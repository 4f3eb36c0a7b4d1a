/*
 * Drives LoginActivity through code-and-password verification. Blank fields and a missing network
 * are refused with hint colours and toasts. A wrong password or an unknown code yields a message
 * toast. A valid code either registers the device under its only group or asks for a group in a
 * dialog. A successful login is confirmed three ways: HomeActivity is the next started activity,
 * Firebase holds the device entry under the Android ID, and LOGIN_SP holds the group and the
 * logged-in flag.
 */
package tokens.versionx.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tokens.versionx.tokens.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tokens.versionx.tokens.Activity.HomeActivity;
import tokens.versionx.tokens.Activity.LoginActivity;
import tokens.versionx.tokens.Util.Global;
import tokens.versionx.tokens.Util.PersistentDatabase;

/** Sign-in with the business code, group choice and device registration. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A sentinel distinct from null. A Firebase path with no data reads as null, and that must
     * still count as an answer in fb().
     */
    private static final Object NONE = new Object();
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // "dev9" becomes the key the device is registered under, as the device/.../dev9 paths read
        // back later show.
        Settings.Secure.putString(login.getContentResolver(), Settings.Secure.ANDROID_ID, "dev9");
    }

    /**
     * Fills both fields and presses Verify. Validation, the network check and the sign-in request
     * all start from that click.
     */
    private void verify(String code, String pass) {
        ((EditText) login.findViewById(R.id.ed_verificationEmail)).setText(code);
        ((EditText) login.findViewById(R.id.ed_verificationPass)).setText(pass);
        login.findViewById(R.id.btn_verification_verify).performClick();
    }

    private SharedPreferences sp() {
        return login.getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE);
    }

    /**
     * Peeking does not consume the intent, so it can be polled. getNextStartedActivity then takes
     * it off the queue.
     */
    private Intent waitForHome() throws InterruptedException {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * The array lets the listener write a result the lambda can see. onCancelled leaves NONE, so a
     * cancelled read makes waitFor fail after its 15-second limit.
     */
    private static Object fb(String path) throws InterruptedException {
        Object[] v = {NONE};
        PersistentDatabase.getDatabase().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                v[0] = s.getValue();
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        waitFor(() -> v[0] != NONE);
        return v[0];
    }

    @Test
    public void oneGroupRegistersDeviceAndOpensHome() throws Exception {
        verify("solo", "solo123");
        assertEquals(HomeActivity.class.getName(), waitForHome().getComponent().getClassName());
        // The code "solo" belongs to business biz2, and its single group grpS is taken without a
        // dialog.
        assertEquals("grpS", fb("device/biz2/entryToken/dev9/gId"));
        assertEquals("grpS", sp().getString("grpId", null));
        assertEquals("Main Hall", sp().getString("groupName", null));
        // The device name is chosen by the app, so the test only checks that one exists and was
        // copied to LOGIN_SP.
        Object nm = fb("device/biz2/entryToken/dev9/nm");
        assertNotNull(nm);
        assertEquals(nm, sp().getString("devNm", null));
        assertTrue(sp().getBoolean(Global.IS_LOGGED_IN, false));
    }

    @Test
    public void blankFieldsAndNoNetworkAreRefused() {
        EditText code = login.findViewById(R.id.ed_verificationEmail);
        EditText pass = login.findViewById(R.id.ed_verificationPass);
        // A code made only of a space counts as blank.
        verify(" ", "solo123");
        assertEquals("can't be blank!", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, code.getCurrentHintTextColor());
        verify("solo", "");
        assertEquals(Color.RED, pass.getCurrentHintTextColor());
        // Filling the code resets its hint colour to black, while the now-empty password turns
        // red.
        assertEquals(Color.BLACK, code.getCurrentHintTextColor());
        // Clears earlier toasts so the next check sees only the no-network message.
        ShadowToast.reset();
        // With no active network the request is never sent and no screen is started.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        verify("solo", "solo123");
        assertEquals(Global.NO_INTERNET_MSG, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAndUnknownCodeShowMessage() throws Exception {
        // Both failures come back asynchronously, so each toast is awaited. No activity may start
        // afterwards.
        verify("solo", "wrong");
        waitFor(() -> "Not Registered!".equals(ShadowToast.getTextOfLatestToast()));
        verify("ghost", "ghost123");
        waitFor(() -> "Invalid code!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void severalGroupsAskWhichOne() throws Exception {
        verify("demo", "demo123");
        // Waits until the group dialog exists with its list, since groups are loaded
        // asynchronously.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Group", shadowOf(dialog).getTitle().toString());
        assertEquals("Front Desk", dialog.getListView().getItemAtPosition(0));
        assertEquals("Lab", dialog.getListView().getItemAtPosition(1));
        // Picks "Lab", the second entry, which is stored as grpB both in Firebase and in LOGIN_SP.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(HomeActivity.class.getName(), waitForHome().getComponent().getClassName());
        assertEquals("grpB", fb("device/biz1/entryToken/dev9/gId"));
        assertEquals("grpB", sp().getString("grpId", null));
    }
}
