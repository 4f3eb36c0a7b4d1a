/*
 * Checks that opening HomeActivity copies device and business settings from Firebase into
 * LOGIN_SP, starts DrawerService, and shows AdminFragment or SelfFragment according to the stored
 * admin flag. Each test writes the device name "Kiosk" to Firebase first. open() then waits until
 * that name replaces the "Desk" set by loggedIn, which marks the Firebase copy as done before
 * anything is asserted.
 */
package tokens.versionx.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tokens.versionx.tokens.AppTestSupport.waitFor;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tokens.versionx.tokens.Activity.HomeActivity;
import tokens.versionx.tokens.Fragment.AdminFragment;
import tokens.versionx.tokens.Fragment.SelfFragment;
import tokens.versionx.tokens.Printing.DrawerService;
import tokens.versionx.tokens.Util.Global;
import tokens.versionx.tokens.Util.PersistentDatabase;

/** Home copies the Firebase settings, starts printing and shows the stored mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private SharedPreferences sp;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        sp = AppTestSupport.loggedIn();
        // loggedIn stores "Desk", so seeing "Kiosk" in LOGIN_SP can only come from this Firebase
        // entry.
        PersistentDatabase.getDatabase().getReference("device/biz1/entryToken/dev1/nm").setValue("Kiosk");
    }

    private void open() throws InterruptedException {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Unregisters the activity's handler from DrawerService so print results are not routed to
        // it during these tests.
        DrawerService.delHandler(home.getMHandler());
        waitFor(() -> "Kiosk".equals(sp.getString("devNm", null)));
    }

    @Test
    public void copiesSettingsStartsPrintingAndShowsAdmin() throws Exception {
        // With the controller keys removed, the asserted host and "token" values must be filled in
        // by Home itself.
        sp.edit().remove("hardware_ip").remove("hwDb").remove("db_usernm").remove("db_userPassword").commit();
        open();
        // The title still carries "Desk" after devNm has become "Kiosk", so the title is taken
        // from the name held when the screen was created.
        assertEquals("VersionX- Desk", home.getSupportActionBar().getTitle());
        assertEquals(AppTestSupport.HOST, sp.getString("hardware_ip", null));
        assertEquals("token", sp.getString("db_usernm", null));
        assertEquals("token", sp.getString("db_userPassword", null));
        assertEquals("token", sp.getString("hwDb", null));
        // Neither value is written by this test, so both come from Home's own lookup.
        assertEquals("Demo Clinic", sp.getString(Global.BIZ_COMPANY_NAME, null));
        assertEquals("Front Desk", sp.getString("groupName", null));
        assertEquals(DrawerService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdminFragment);
    }

    @Test
    public void storedControllerIpIsKeptAndSelfModeShowsSelf() throws Exception {
        // Firebase offers a different controller host, yet the stored HOST is kept. An empty hwDb,
        // however, is refilled with "token".
        PersistentDatabase.getDatabase().getReference("masterData/biz1/grpA/entryToken/hw/ip").setValue("other-host");
        sp.edit().putBoolean(Global.ADMIN, false).putString("hwDb", "").commit();
        open();
        assertEquals("token", sp.getString("hwDb", null));
        assertEquals(AppTestSupport.HOST, sp.getString("hardware_ip", null));
        // The admin flag is false here, so the self-mode fragment is shown.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelfFragment);
    }
}
