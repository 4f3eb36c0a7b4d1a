/*
 * Opens the self-mode print settings dialog from HomeActivity's Settings menu item. It checks what
 * the OK button stores in LOGIN_SP: printingTyp, networkIp, the epson flag and the controller
 * address hardware_ip. The asserted mapping stores 1 for the network printer and 0 for Bluetooth,
 * and Bluetooth also opens BluetoothActivity. The IP field is shown only while network is
 * selected, an empty IP is refused, and the Settings item is hidden in admin mode.
 */
package tokens.versionx.tokens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tokens.versionx.tokens.Activity.BluetoothActivity;
import tokens.versionx.tokens.Activity.HomeActivity;

/** The print settings dialog of self mode. */
@RunWith(RobolectricTestRunner.class)
public class PrintSettingsTest {
    SharedPreferences sp;
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        sp = AppTestSupport.loggedIn();
    }

    /**
     * The admin flag must be committed before the activity is built, because it decides the mode
     * and the menu.
     */
    private void start(boolean admin) {
        sp.edit().putBoolean("admin", admin).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Reads the menu from the action bar Toolbar, where the activity's menu items live.
     */
    private boolean settingsShown() {
        Toolbar bar = home.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.setting).isVisible();
    }

    /**
     * Asserts the Settings item is visible first, so a hidden item fails here rather than at the
     * dialog lookup.
     */
    private Dialog open() {
        start(false);
        assertTrue(settingsShown());
        shadowOf(home).clickMenuItem(R.id.setting);
        return ShadowDialog.getLatestDialog();
    }

    private void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    @Test
    public void networkOtherPrinterAndControllerIpAreSaved() {
        Dialog d = open();
        d.findViewById(R.id.rb_network).performClick();
        d.findViewById(R.id.rb_other).performClick();
        type(d, R.id.ed_ip, " 127.0.0.5 ");
        type(d, R.id.ed_controller_ip, "127.0.0.9");
        d.findViewById(R.id.btn_ok_print).performClick();
        // A valid save closes the dialog.
        assertFalse(d.isShowing());
        assertEquals(1, sp.getInt("printingTyp", 0));
        assertEquals("127.0.0.5", sp.getString("networkIp", null));
        assertFalse(sp.getBoolean("epson", true));
        assertEquals("127.0.0.9", sp.getString("hardware_ip", null));
    }

    @Test
    public void emptyIpIsRefusedAndIpFieldShowsOnlyForNetwork() {
        // A stored type other than network, so the IP field starts hidden.
        sp.edit().putInt("printingTyp", 2).commit();
        Dialog d = open();
        View ipField = d.findViewById(R.id.ed_ip_ll);
        assertEquals(View.GONE, ipField.getVisibility());
        d.findViewById(R.id.rb_network).performClick();
        assertEquals(View.VISIBLE, ipField.getVisibility());
        d.findViewById(R.id.rb_epson).performClick();
        // The empty IP is refused with an error on the field. printingTyp stays 2 and networkIp is
        // never written.
        d.findViewById(R.id.btn_ok_print).performClick();
        assertEquals("Can't be empty", ((EditText) d.findViewById(R.id.ed_ip)).getError().toString());
        assertEquals(2, sp.getInt("printingTyp", 0));
        assertNull(sp.getString("networkIp", null));
        assertTrue(sp.getBoolean("epson", false));
        // Switching away from network hides the IP field again.
        d.findViewById(R.id.rb_usb).performClick();
        assertEquals(View.GONE, ipField.getVisibility());
    }

    @Test
    public void bluetoothOpensBluetoothScreen() {
        sp.edit().putInt("printingTyp", 1).commit();
        Dialog d = open();
        d.findViewById(R.id.rb_bluetooth).performClick();
        d.findViewById(R.id.btn_ok_print).performClick();
        // Bluetooth stores 0 and hands printer choice to BluetoothActivity.
        assertEquals(0, sp.getInt("printingTyp", 1));
        assertEquals(BluetoothActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsHiddenInAdminMode() {
        // In admin mode the Settings item is hidden.
        start(true);
        assertFalse(settingsShown());
    }
}
