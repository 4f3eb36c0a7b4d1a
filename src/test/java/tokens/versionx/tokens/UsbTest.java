/*
 * Drives the USB printer path through broadcasts under Robolectric. setUp signs in, sets
 * printingTyp to 2 with admin and epson off, and registers a fake device with the shadow
 * UsbManager: vendor 1208, product 514, and one interface with an IN and an OUT bulk endpoint. The
 * main test sends an attach broadcast, picks the device in the chooser and sends the grant
 * broadcast. It then expects the ids in preferences, DrawerService's work thread connected and a
 * slip's bytes on the connection. Another printingTyp, or a refused grant, must store nothing.
 */
package tokens.versionx.tokens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import tokens.versionx.tokens.Printing.DrawerService;

/** A USB printer is chosen on attach, granted, connected and prints by bulk transfer. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    /**
     * Must match the action the app's receiver and permission PendingIntent use. grant builds its
     * reply with it.
     */
    static final String PERMISSION = "versionx.token.USB_PERMISSION";
    SharedPreferences sp;
    Application app;
    UsbDevice printer;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        sp = AppTestSupport.loggedIn();
        sp.edit().putBoolean("admin", false).putBoolean("epson", false).putInt("printingTyp", 2).commit();
        SlipPrintingTest.freshService();
        app = RuntimeEnvironment.getApplication();
        UsbInterface intf = new UsbInterface(0, 0, null, 7, 1, 2);
        // Endpoint 0x81 has the USB IN direction bit set and 0x01 is OUT. Type 2 is bulk, with
        // 64-byte packets.
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[] {intf});
        printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 0, 0, 0, "Acme", "TM-20", "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, false);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent grant(boolean granted) {
        return new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
                .putExtra(UsbManager.EXTRA_DEVICE, printer);
    }

    @Test
    public void attachChooseGrantThenSlipGoesOut() throws Exception {
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select USB Printer", shadowOf(chooser).getTitle());
        assertEquals("Acme-TM-20", shadowOf(chooser).getItems()[0]);
        shadowOf(chooser).clickOnItem(0);
        // FLAG_NO_CREATE returns an existing matching broadcast PendingIntent or null. A non-null
        // result shows that choosing the item created one for the permission action.
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent(PERMISSION), PendingIntent.FLAG_NO_CREATE));

        broadcast(grant(true));
        assertEquals(1208, sp.getInt("vendorId", 0));
        assertEquals(514, sp.getInt("productId", 0));
        AppTestSupport.waitFor(() -> DrawerService.workThread.isConnected());

        SlipPrintingTest.tapFirstTile();
        // Reads the work thread's private field usb. The Robolectric shadow of that connection
        // records the bytes of each bulk transfer, so slipArrives can check the printed slip.
        UsbDeviceConnection usb = ReflectionHelpers.getField(DrawerService.workThread, "usb");
        SlipPrintingTest.slipArrives(shadowOf(usb).getOutgoingDataStream());
    }

    @Test
    public void otherModeOrRefusedPermissionDoNothing() throws Exception {
        // With printingTyp 1, neither broadcast may open the chooser or store ids. With 2 again, a
        // grant whose extra is false must still store nothing.
        sp.edit().putInt("printingTyp", 1).commit();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        broadcast(grant(true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(sp.contains("vendorId"));
        sp.edit().putInt("printingTyp", 2).commit();
        broadcast(grant(false));
        assertFalse(sp.contains("vendorId"));
    }
}
