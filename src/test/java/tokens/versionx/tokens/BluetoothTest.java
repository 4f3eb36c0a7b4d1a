/*
 * Exercises the Bluetooth printer screen under Robolectric. Bonded and discovered devices are
 * listed, a tap connects one, and a self-kiosk slip then reaches that device's shadow socket. Each
 * test starts from a reset controller database, a logged-in self-mode session with printingTyp 0,
 * and a printing service built anew, so handlers and connections from other tests do not leak in.
 * Slip checks use SlipPrintingTest's helpers, which compare the pending slip buffer with the bytes
 * the printer stream received.
 */
package tokens.versionx.tokens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import tokens.versionx.tokens.Activity.BluetoothActivity;
import tokens.versionx.tokens.Printing.DrawerService;

/** The Bluetooth printer screen connects a printer that then prints slips. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * printer() and the saved-printer test look up the remote device by this same address. The
     * connect check compares the saved devNm with it, so all three stay in step.
     */
    static final String MAC = "00:11:22:33:44:55";
    SharedPreferences sp;
    BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        sp = AppTestSupport.loggedIn();
        // Self mode, non-Epson and printingTyp 0. PrintSettingsTest shows that choosing Bluetooth
        // stores 0.
        sp.edit().putBoolean("admin", false).putBoolean("epson", false).putInt("printingTyp", 0).commit();
        // Drops the DrawerService handlers, work thread and slip buffer left by earlier tests,
        // then creates the service again.
        SlipPrintingTest.freshService();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The shadow name is what the list row shows, so "Found" can be asserted by name.
     */
    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        return d;
    }

    /**
     * The slip is read back from the output sink of a socket created on the MAC device. The test
     * relies on that sink holding what the app wrote to the device.
     */
    private InputStream printer() throws Exception {
        return shadowOf(adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getOutputStreamSink();
    }

    /**
     * Passing a null convertView builds the row fresh from current adapter data, rather than
     * reading a view the ListView may have recycled.
     */
    private static TextView row(ListView lv, int i, int id) {
        return lv.getAdapter().getView(i, null, lv).findViewById(id);
    }

    @Test
    public void listConnectPrintDisconnectBack() throws Exception {
        // The one bonded device takes row 0. The discovered one is appended, which is why the
        // count becomes 2 and "Found" is row 1.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(MAC, "Paired")));
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ListView lv = screen.findViewById(R.id.listViewSettingConnect);
        screen.onMenuItemClick(new RoboMenuItem(R.id.refresh));
        assertTrue(adapter.isDiscovering());
        // The screen adds the device carried in this broadcast, as the scan would.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Found")));
        AppTestSupport.waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals("Found", row(lv, 1, R.id.tvListItemPrinterName).getText().toString());
        assertEquals(MAC, row(lv, 0, R.id.tvListItemPrinterMac).getText().toString());

        lv.performItemClick(null, 0, 0);
        // Connection completes off the main thread, so the success toast is awaited before the
        // saved address and row states are checked.
        AppTestSupport.waitFor(() -> "Successful Connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MAC, screen.getSharedPreferences("bluetoothSp", 0).getString("devNm", null));
        assertEquals("Connected", row(lv, 0, R.id.tvListItemConnected).getText().toString());
        assertEquals(View.GONE, row(lv, 1, R.id.tvListItemConnected).getVisibility());

        // A self-mode Home now prints its slip through the connected printer.
        SlipPrintingTest.tapFirstTile();
        SlipPrintingTest.slipArrives(printer());

        screen.onMenuItemClick(new RoboMenuItem(R.id.disconnect));
        // After disconnect the work thread holds no connection, and the Connected label on row 0
        // is hidden.
        assertFalse(DrawerService.workThread.isConnected());
        assertEquals(View.GONE, row(lv, 0, R.id.tvListItemConnected).getVisibility());
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedPrinterIsConnectedForSlip() throws Exception {
        // The printer is seeded under the same key that connecting stores, without opening the
        // screen, so printing must connect to the saved printer by itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("bluetoothSp", 0).edit().putString("devNm", MAC).commit();
        SlipPrintingTest.tapFirstTile();
        SlipPrintingTest.slipArrives(printer());
    }
}
