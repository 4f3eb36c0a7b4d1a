/*
 * Handles USB printer setup in two broadcast steps. On a device-attach broadcast it gathers every
 * attached USB device into a list and shows a single-choice dialog. Tapping an entry asks
 * UsbManager for permission with a PendingIntent whose action is ACTION_USB_PERMISSION. When a
 * granted result arrives under that action, onReceive stores the device's product and vendor IDs
 * in the login preferences and, if DrawerService.workThread exists, hands the device to its
 * connectUsb. The login preferences field is refreshed on each broadcast before any check.
 */
package tokens.versionx.tokens.Util;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import tokens.versionx.tokens.Printing.DrawerService;

import static tokens.versionx.tokens.Util.Global.*;

/**
 * Reacts to USB attach and USB permission broadcasts. It acts only while the login preferences say
 * the user is logged in and the print mode stored under PRINTING is USB_PRINT.
 */
public class BroadCastReceiver extends BroadcastReceiver {

    SharedPreferences loginSp;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reread on each broadcast, so changes to login state or print mode apply from the next
        // event.
        loginSp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        Toast.makeText(context,"inside receiver", Toast.LENGTH_SHORT).show();
        if (loginSp.getBoolean(IS_LOGGED_IN, false)) {
            // This literal equals UsbManager.ACTION_USB_DEVICE_ATTACHED. The two action checks are
            // separate ifs, but one intent carries only one action, so at most one branch runs.
            if(intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")){
                Toast.makeText(context,"usb attached", Toast.LENGTH_SHORT).show();
                // The default of BLUETOOTH_PRINT means an unset print mode never opens the
                // selection dialog.
                if (loginSp.getInt(PRINTING, BLUETOOTH_PRINT) == USB_PRINT) {
                    setUSBPrinter(context, (UsbManager) context.getSystemService(Context.USB_SERVICE));
                }
            }

            if (intent.getAction().equalsIgnoreCase(ACTION_USB_PERMISSION)) {
                // A missing extra reads as false, the same as a denial.
                boolean granted =intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    if (loginSp.getInt(PRINTING, BLUETOOTH_PRINT) == USB_PRINT) {
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // Saved even when no work thread exists, so the IDs are kept though no
                        // connection starts here.
                        loginSp.edit().putInt(USB_PRODUCT_ID, dev.getProductId()).apply();
                        loginSp.edit().putInt(USB_VENDORID, dev.getVendorId()).apply();
                        if (DrawerService.workThread != null) {
                            DrawerService.workThread.connectUsb(usbManager, dev);
                        }
                    }
                }
            }
        }
    }

    private void setUSBPrinter(final Context context, final UsbManager mUsbManager) {
        final Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
        final ArrayList<UsbDevice> usbDevices = new ArrayList<>();
        while (deviceIterator.hasNext()) {
            final UsbDevice usbDevice = deviceIterator.next();
            usbDevices.add(usbDevice);
        }
        openDialogForPrinterSelection(context, usbDevices, mUsbManager);
    }

    public void openDialogForPrinterSelection(final Context context, final ArrayList<UsbDevice> usbDevices, final UsbManager mUsbManager) {
        // Any exception while building or showing the dialog is caught and dropped, leaving no
        // dialog and no message.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select USB Printer");
            String[] cards = new String[usbDevices.size()];
            for (int i = 0; i < usbDevices.size(); i++) {
                // Manufacturer and product names need API 21, so older devices show the product ID
                // as text instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cards[i] = usbDevices.get(i).getManufacturerName() + "-" + usbDevices.get(i).getProductName();
                } else {
                    cards[i] = usbDevices.get(i).getProductId() + "";
                }
            }
            builder.setSingleChoiceItems(cards, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    if (usbDevices.get(which) != null) {
                        // When permission is already held no request is sent, so no permission
                        // broadcast follows and the grant branch of onReceive does not run for
                        // that pick.
                        if (!mUsbManager.hasPermission(usbDevices.get(which))) {
                            mUsbManager.requestPermission(usbDevices.get(which), mPermissionIntent);
                        }
                    }
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
        }
    }

}
