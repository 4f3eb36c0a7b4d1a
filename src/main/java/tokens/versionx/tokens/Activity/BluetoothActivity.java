/*
 * Lists the device's paired Bluetooth devices, adds devices found by discovery, and asks
 * DrawerService's work thread to connect to the one the user taps. onCreate builds the shared row
 * list and binds it to the ListView through CustomAdapter. It then registers an MHandler with
 * DrawerService and a discovery receiver, and starts the service. The connect result comes back to
 * MHandler, which shows a toast, stores the address on success, refreshes the rows and cancels the
 * progress dialog. The static list, dialog and handler are shared by the item listener, the
 * receiver and MHandler, and onDestroy unregisters the receiver and the handler.
 */
package tokens.versionx.tokens.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tokens.versionx.tokens.Printing.DrawerService;
import tokens.versionx.tokens.R;
import tokens.versionx.tokens.Util.CustomAdapter;
import tokens.versionx.tokens.Util.Global;

public class BluetoothActivity extends Activity implements PopupMenu.OnMenuItemClickListener
{
    private static String TAG = "ConnectBTMacActivity";
    CustomAdapter lv_adapter;
    /**
     * Each row is a map keyed by ICON, PRINTERNAME, PRINTERMAC and CONNECTEDTEXT. The item
     * listener, the receiver and the adapter all use this one list object, so row positions match
     * list indexes.
     */
    private static List<Map<String, Object>> boundedPrinters;
    /**
     * Kept in a field so onDestroy removes from DrawerService the same instance that onCreate
     * added.
     */
    private static Handler mHandler;
    private static ListView listView;
    public static final String ICON = "ICON";
    public static final String PRINTERNAME = "PRINTERNAME";
    public static final String PRINTERMAC = "PRINTERMAC";
    public static final String CONNECTEDTEXT = "CONNECTEDTEXT";
    /**
     * Static so that MHandler, a static nested class, can reach it and cancel it when the connect
     * result arrives.
     */
    private static ProgressDialog dialog;
    TextView tv_heading;
    ImageView iv_menu, iv_back;
    BroadcastReceiver broadcastReceiver;
    Menu optionsMenu;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings);

        // The returned preferences are not kept here; MHandler opens the same file again to store
        // a connected address.
        getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);
        dialog = new ProgressDialog(this);

        listView = findViewById(R.id.listViewSettingConnect);
        tv_heading = findViewById(R.id.tv_settings_heading);

        iv_menu = findViewById(R.id.iv_menu);
        iv_back = findViewById(R.id.iv_back);
        boundedPrinters = getBoundedPrinters();

        // The key array and the view-id array are matched by index: ICON fills the icon view,
        // PRINTERNAME the name, PRINTERMAC the address and CONNECTEDTEXT the status text.
        lv_adapter = new CustomAdapter(
                this,
                boundedPrinters,
                R.layout.list_item_printernameandmac,
                new String[]
                        {
                                ICON,
                                PRINTERNAME,
                                PRINTERMAC,
                                CONNECTEDTEXT,
                        },
                new int[]
                        {
                                R.id.btListItemPrinterIcon,
                                R.id.tvListItemPrinterName,
                                R.id.tvListItemPrinterMac,
                                R.id.tvListItemConnected,
                        }
        );

        listView.setAdapter(lv_adapter);

        // Connect to the tapped printer unless a connection is already active or in progress
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id)
            {
                // position indexes boundedPrinters directly, which is valid because the adapter
                // was built over this same list.
                String mac = (String) boundedPrinters.get(position).get(PRINTERMAC);
                BluetoothActivity.dialog.setMessage("Connecting  " + mac);
                BluetoothActivity.dialog.setIndeterminate(true);
                BluetoothActivity.dialog.setCancelable(false);
                try
                {
                    // When a connect starts, the dialog stays up until MHandler gets
                    // MSG_WORKTHREAD_SEND_CONNECTBTRESULT. It is dismissed at once if a connection is already active or in
                    // progress, or if anything throws.
                    BluetoothActivity.dialog.show();

                    if(!DrawerService.workThread.isConnected()&&!DrawerService.workThread.isConnecting())
                    {
                        DrawerService.workThread.connectBt(mac);

                    }
                    else
                        BluetoothActivity.dialog.dismiss();

                }
                catch(Exception ex)
                {

                    BluetoothActivity.dialog.dismiss();
                }

            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPopup(v);


            }
        });

        // MHandler gets this activity as the Context for its toast and preferences, and the
        // adapter it refreshes after a result.
        mHandler = new MHandler(this, lv_adapter);
        // Registered before startService, so the handler is already in DrawerService's set when
        // the service is started.
        DrawerService.addHandler(mHandler);

        initBroadcast();
        startService(new Intent(this, DrawerService.class));
        lv_adapter.notifyDataSetChanged();

    }


    /**
     * Forwards the uri only when mListener is set and does nothing otherwise; onDestroy clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Refresh makes sure the adapter is on and then scans again. Devices found by the
                // scan arrive as ACTION_FOUND broadcasts, which the receiver from initBroadcast
                // turns into rows.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null)
                {
                    if (!bluetoothAdapter.isEnabled())
                    {
                        // A false result means the enable request was not started, so the scan is
                        // skipped, but the item is still reported as handled.
                        if(!bluetoothAdapter.enable())
                        {
                            return true;
                        }
                        // Busy-wait until the adapter reports enabled
                        while(!bluetoothAdapter.isEnabled())
                        {
                        }
                        Log.v(TAG, "Enable BluetoothAdapter");
                    }
                    // Cancelling first means a scan that is already running is replaced, so each
                    // refresh starts a fresh scan.
                    bluetoothAdapter.cancelDiscovery();
                    bluetoothAdapter.startDiscovery();
                }
                break;
            case R.id.disconnect:
                // Disconnects only when a work thread exists and reports it is connected;
                // otherwise this item just redraws the rows.
                if(DrawerService.workThread!=null)
                {
                    if(DrawerService.workThread.isConnected())
                        DrawerService.workThread.disconnectBt();
                }
                lv_adapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
        // True is returned for every item, unknown ids included, so the popup treats each click as
        // handled.
        return true;
    }
    /**
     * Builds one row per bonded device, with the system Bluetooth icon and an empty connected
     * text. It returns an empty list when the device has no Bluetooth adapter, so the screen shows
     * no rows.
     */
    private List<Map<String, Object>> getBoundedPrinters()
    {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        {
            return data;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0)
        {
            for (BluetoothDevice device : pairedDevices)
            {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put(ICON, android.R.drawable.stat_sys_data_bluetooth);
                item.put(PRINTERNAME, device.getName());
                item.put(PRINTERMAC, device.getAddress());
                item.put(CONNECTEDTEXT, "");
                data.add(item);
            }
        }
        return data;
    }

    private void initBroadcast()
    {
        // onReceive runs on the main thread, so it can change boundedPrinters and notify the
        // adapter directly.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (BluetoothDevice.ACTION_FOUND.equals(action))
                {
                    if(device==null)
                    {
                        return;
                    }
                    // This map is built only for the contains check. HashMap equality compares all
                    // entries, so a found device whose name and address match an existing row,
                    // including a bonded one, is not added again. If the reported name differs,
                    // the maps are unequal and a second row is added.
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put(ICON, android.R.drawable.stat_sys_data_bluetooth);
                    item.put(PRINTERNAME, device.getName());
                    item.put(PRINTERMAC, device.getAddress());
                    item.put(CONNECTEDTEXT, "");

                    if(boundedPrinters !=null && !boundedPrinters.contains(item))
                    {
                        // A separate map with the same four entries is what goes into the list.
                        Map<String, Object> listitem = new HashMap<String, Object>();
                        listitem.put(ICON, android.R.drawable.stat_sys_data_bluetooth);
                        listitem.put(PRINTERNAME, device.getName());
                        listitem.put(PRINTERMAC, device.getAddress());
                        listitem.put(CONNECTEDTEXT, "");
                        boundedPrinters.add(listitem);
                    }
                    // Runs for every found device, even when no row was added.
                    lv_adapter.notifyDataSetChanged();
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                {
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {
                }
            }
        };

        // The STARTED and FINISHED actions are registered, but their branches in onReceive take no
        // action.
        IntentFilter discoveryFilter = new IntentFilter();
        discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(broadcastReceiver, discoveryFilter);
    }

    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_bluetooth_items, popup.getMenu());
        popup.show();

        // The listener is set after show(), which still comes before any item can be tapped.
        popup.setOnMenuItemClickListener(this);
    }

    /**
     * Because it is static, the handler holds no implicit reference to the activity; it works only
     * through the context and adapter passed to it.
     */
    static class MHandler extends Handler
    {
        CustomAdapter lv_adapter;

        Context context;
        WeakReference<BluetoothActivity> mActivity;
        String from_page;
        MHandler( Context context, CustomAdapter lv_adapter)
        {
            this.lv_adapter= lv_adapter;
            this.context= context;

        }

        /**
         * This constructor leaves lv_adapter unset; onCreate uses the two-argument one.
         */
        MHandler(Context context) {
            this.context= context;
        }

        /**
         * Messages other than the connect result are ignored.
         */
        @Override
        public void handleMessage(Message msg)
        {

            // Bluetooth connection result
            if(msg.what== Global.MSG_WORKTHREAD_SEND_CONNECTBTRESULT)
            {
                // arg1 == SUCCESS means success. Any other value is reported as a failure.
                int result= msg.arg1;
                String msgConnectionResult="Connection Failed! Try again";

                if(result==Global.SUCCESS)
                    msgConnectionResult="Successful Connection";


                Toast toast= Toast.makeText(context,msgConnectionResult, Toast.LENGTH_SHORT  );

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // msg.obj is read as the device address through toString(). It is stored under
                // "devNm" only on success, so a failed attempt leaves the previously stored
                // address in place.
                if (msg.obj!=null)
                {
                    String address= msg.obj.toString();
                    if(result==Global.SUCCESS) {
                        SharedPreferences sp = context.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);

                        // commit() writes the preference synchronously before returning.
                        sp.edit().putString("devNm", address).commit();

                    }

                }

                lv_adapter.notifyDataSetChanged();
                try
                {
                    // dialog is the outer class's static field; any exception from cancel is
                    // swallowed so handling of the result ends normally.
                    dialog.cancel();
                }catch(Exception ex){}

            }

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregistering stops discovery broadcasts from reaching this destroyed screen, and
        // delHandler stops DrawerService from posting results to its handler.
        if(broadcastReceiver!=null)
            unregisterReceiver(broadcastReceiver);
        if(mHandler!=null)
            DrawerService.delHandler(mHandler);

        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
