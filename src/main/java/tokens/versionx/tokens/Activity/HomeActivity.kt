/*
 * Shows either an admin screen built from a saved list of chosen counters or a self screen, picked
 * by a boolean in the "LOGIN_SP" preferences, and lets the user switch between them from the
 * options menu. Admin mode fetches counters through a view model, lets the user tick them in a
 * multi-choice dialog, stores the ticked ones as JSON under "Counters", and then rebuilds the
 * fragment. A settings dialog writes the printing type, network IP, controller IP and the
 * Global.EPSON flag into the same preferences. At startup a handler is registered with
 * DrawerService and the service is started; that handler writes the shared buffer once a
 * connection succeeds and reconnects after a failed write.
 */
package tokens.versionx.tokens.Activity

import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.ref.WeakReference

import tokens.versionx.tokens.Fragment.AdminFragment
import tokens.versionx.tokens.Fragment.SelfFragment
import tokens.versionx.tokens.Model.Counter
import tokens.versionx.tokens.Printing.DrawerService
import tokens.versionx.tokens.R
import tokens.versionx.tokens.Repository.CountersRepository
import tokens.versionx.tokens.Repository.SettingsRepository
import tokens.versionx.tokens.Util.Global
import tokens.versionx.tokens.ViewModel.CountersViewModel
import tokens.versionx.tokens.ViewModel.CountersViewModelFactory
import tokens.versionx.tokens.ViewModel.SettingsFactory
import tokens.versionx.tokens.ViewModel.SettingsViewModel

/**
 * All fields are nullable and filled in initGUI, so initGUI must run before any other method,
 * since most of them dereference loginSp with !!.
 */
class HomeActivity() : AppCompatActivity() {

    /**
     * One preferences store holds the device name, the admin/self mode, the saved counter
     * selection and every printer setting.
     */
    var loginSp: SharedPreferences? = null
    /**
     * Full list from the latest fetch; it is cleared and refilled on each fetch.
     */
    var counters: ArrayList<Counter>? = null
    /**
     * Ticked counters; setFragment replaces this list from preferences in admin mode, and the
     * dialog edits it in place.
     */
    var selectedCounters: MutableList<Counter?>? = null
    var mHandler: MHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_new)
        initGUI()
    }

    /**
     * Preferences and lists are created first because setPrinter passes loginSp to the handler and
     * setFragment reads the mode from it.
     */
    private fun initGUI() {
        loginSp = getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE)
        counters = ArrayList()
        selectedCounters = ArrayList()

        // The title appends the stored "devNm", or nothing when that key is missing.
        supportActionBar!!.title = "VersionX- "+loginSp!!.getString("devNm","")
        setHardwareSettingsFirebase()
        setPrinter()
        setFragment()
    }

    /**
     * The settings view model is scoped to this activity, and setSettings is called on every
     * onCreate.
     */
    fun setHardwareSettingsFirebase(){
        val factory = SettingsFactory(this, SettingsRepository())
        val viewModel = ViewModelProvider(this, factory).get(SettingsViewModel::class.java)

        viewModel.setSettings()
    }

    /**
     * A missing Global.ADMIN key defaults to true, so a first launch shows the admin fragment.
     */
    fun setFragment(){
        var transaction: FragmentTransaction = supportFragmentManager.beginTransaction()

        if (loginSp!!.getBoolean(Global.ADMIN, true)) {
            // The selection is reloaded from preferences, so the fragment receives what was last
            // saved.
            selectedCounters = loadSelectedCounters()
            transaction.replace(R.id.container,
                AdminFragment.newInstance(
                    selectedCounters as ArrayList<Counter>
                )
            )
            transaction.commit()
        } else {
            transaction.replace(R.id.container,
                SelfFragment()
            )
            transaction.commit()
        }

     // Rebuilds the menu so its check marks and the settings item follow the mode just applied.
     invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        // The settings item is visible only in self mode.
        menu!!.findItem(R.id.setting).isVisible = !loginSp!!.getBoolean(Global.ADMIN,true)
        val self = menu.findItem(R.id.self)
        val admin = menu.findItem(R.id.admin)

        if (loginSp!!.getBoolean(Global.ADMIN,true)){
            self.isChecked = false
            admin.isChecked = true
        }else{
            admin.isChecked = false
            self.isChecked = true
        }
        return true
    }

    /**
     * Choosing admin does not set the flag here; it becomes true only in saveSelectedCounters,
     * after OK or an empty fetch. Choosing self sets it false and rebuilds at once.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.admin -> {
                fetchCounters()
            }
            R.id.self -> {
                loginSp!!.edit().putBoolean(Global.ADMIN, false).apply()
                setFragment()
            }
            R.id.setting ->{
                openSettingsDialog(this);
            }
        }
        invalidateOptionsMenu()
        return super.onOptionsItemSelected(item)
    }

    /**
     * The observer removes itself on the first value, so each fetch opens at most one dialog. Each
     * tap on admin attaches a fresh observer.
     */
    fun fetchCounters() {
        val factory = CountersViewModelFactory(loginSp!!, CountersRepository())
        val model = ViewModelProvider(this, factory).get(CountersViewModel::class.java)

        val obs = model.getCounters()
        obs.observe(this, object : Observer<ArrayList<Counter>> {
            override fun onChanged(countersList: ArrayList<Counter>?) {
                obs.removeObservers(this@HomeActivity)
                // A null list shows an error toast. An empty but non-null list still calls
                // showCountersDailog, whose else branch clears and saves the selection and
                // switches to admin with no counters.
                counters!!.clear()
                if (countersList != null) {
                    if (countersList.size > 0) {
                        counters!!.addAll(countersList)
                    }
                    showCountersDailog()
                } else
                    Toast.makeText(this@HomeActivity, "Some Error Occured! Please Try Again", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Tick marks are matched by name. For example, fetched A, B, C with saved [B] give the flags
     * false, true, false.
     */
    fun showCountersDailog() {
        if (counters != null && counters!!.size > 0) {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Select Counters")
            val counterList = java.util.ArrayList<String>()
            // The dialog is given this same array.
            checkedCounter = BooleanArray(counters!!.size)

            var i = 0
            for (counter in counters!!) {
                counterList.add(counter.nm)
                checkedCounter!![i] = false
                for (counter_selected in selectedCounters!!) {
                    if (counter_selected!!.nm == counter.nm) {
                        checkedCounter!![i] = true
                    }
                }
                i++
            }

            // Ticking adds the fetched counter object unless the list already contains an equal
            // element. Unticking removes by name.
            dialog.setMultiChoiceItems(
                counterList.toTypedArray(),
                checkedCounter
            ) { dialog, which, isChecked ->
                val currentSelectedItem = counters!![which]
                if (isChecked) {
                    if (selectedCounters!!.contains(counters!![which]) == false) {
                        selectedCounters!!.add(currentSelectedItem)
                    }
                } else { // When the checkbox unticked
                    // The scan keeps the index of the last name match, so only one entry is
                    // removed per untick.
                    var removeCounterIndex = -1
                    var j = 0
                    for (counter_selected in selectedCounters!!) {
                        if (counter_selected!!.nm == counters!![which].nm) {
                            removeCounterIndex = j
                        }
                        j++
                    }
                    if (removeCounterIndex != -1) {
                        selectedCounters!!.removeAt(removeCounterIndex)
                    }
                }
            }

            // Only OK persists the selection and switches to admin mode. Dismissing the dialog
            // writes nothing to preferences.
            dialog.setPositiveButton(
                "OK"
            ) { dialog, which ->
                saveSelectedCounters(selectedCounters!!)
            }
            val multiSelectDialog = dialog.create()
            multiSelectDialog.show()
        } else {
            selectedCounters!!.clear()
            saveSelectedCounters(selectedCounters!!)
        }
    }

    /**
     * When "Counters" is missing, getString returns null, Gson yields null, and an empty list is
     * returned instead.
     */
    private fun loadSelectedCounters(): MutableList<Counter?> {
        val gson = Gson()
        val originCounters: MutableList<Counter?>? = gson.fromJson<MutableList<Counter?>>(
            loginSp!!.getString("Counters", null),
            object : TypeToken<List<Counter?>?>() {}.type
        )
        if (originCounters == null) {
            return java.util.ArrayList<Counter?>()
        } else {
            return originCounters
        }
    }

    /**
     * Stores the selection as JSON, turns admin mode on and rebuilds the fragment with the stored
     * list.
     */
    private fun saveSelectedCounters(selectedCounters: MutableList<Counter?>) {
        val edit = loginSp!!.edit()
        val json: String = Gson().toJson(selectedCounters)

        // The null write is applied first. The JSON put on the same editor is then committed
        // synchronously, so the key ends up holding the JSON.
        edit.putString("Counters", null).apply()
        edit.putString("Counters", json)
        edit.commit()
        // The admin flag is written through a separate editor with an asynchronous apply.
        loginSp!!.edit().putBoolean(Global.ADMIN, true).apply()

        setFragment()
    }

    /**
     * The dialog preselects the stored printing type, which defaults to Bluetooth, and shows the
     * IP field only for network printing.
     */
    private fun openSettingsDialog(context: Context) {
        val print_dialog = Dialog(this)
        print_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        print_dialog.setContentView(R.layout.print_dialog)
        val rg: RadioGroup = print_dialog.findViewById<View>(R.id.rg_print) as RadioGroup
        val rb_bt: RadioButton = print_dialog.findViewById<View>(R.id.rb_bluetooth) as RadioButton
        val rb_usb: RadioButton = print_dialog.findViewById<View>(R.id.rb_usb) as RadioButton
        val rb_network: RadioButton = print_dialog.findViewById<View>(R.id.rb_network) as RadioButton
        val ed_ip: TextInputEditText = print_dialog.findViewById<View>(R.id.ed_ip) as TextInputEditText
        val rb_epson: RadioButton = print_dialog.findViewById<View>(R.id.rb_epson) as RadioButton
        val rb_other: RadioButton = print_dialog.findViewById<View>(R.id.rb_other) as RadioButton
        val ed_ip_Cntr: TextInputEditText = print_dialog.findViewById<View>(R.id.ed_controller_ip) as TextInputEditText
        val btn_ok: Button = print_dialog.findViewById<View>(R.id.btn_ok_print) as Button
        val ed_ip_ll: TextInputLayout = print_dialog.findViewById<View>(R.id.ed_ip_ll) as TextInputLayout

        // If the stored type matches none of the three constants, no printing-type button is
        // checked.
        if (loginSp!!.getInt("printingTyp", Global.BLUETOOTH_PRINT) == Global.BLUETOOTH_PRINT) {
            rb_bt.isChecked = true
        } else if (loginSp!!.getInt("printingTyp", Global.BLUETOOTH_PRINT) == Global.USB_PRINT) {
            rb_usb.isChecked = true
        } else if (loginSp!!.getInt("printingTyp", Global.BLUETOOTH_PRINT) == Global.NETWORK_PRINT) {
            rb_network.isChecked = true
            ed_ip_ll.visibility = View.VISIBLE
            ed_ip.setText(loginSp!!.getString("networkIp", ""))
        }
        if (loginSp!!.getBoolean(Global.EPSON, true)) {
            rb_epson.isChecked = true
        } else {
            rb_other.isChecked = true
        }

        // The controller IP field is filled only when a non-empty value is stored.
        val centerIP = loginSp!!.getString("hardware_ip", "")!!
        if (centerIP.length != 0) {
            ed_ip_Cntr.setText(loginSp!!.getString("hardware_ip", ""))
        }

        // Visibility depends on comparing the button's label text with "Network", so it relies on
        // the layout's wording.
        rg.setOnCheckedChangeListener { group, checkedId ->
            val rb = group.findViewById<View>(checkedId) as RadioButton
            if (rb.text == "Network") {
                ed_ip_ll.visibility = View.VISIBLE
            } else {
                ed_ip_ll.visibility = View.GONE
            }
        }

        // Bluetooth opens BluetoothActivity to pick a device. Network needs a non-empty IP,
        // otherwise an error is set on the field. Even then, the dialog closes and the remaining
        // fields are still saved.
        btn_ok.setOnClickListener {
            val editor: SharedPreferences.Editor = loginSp!!.edit()

            if (rb_bt.isChecked) {
                startActivity(Intent(context, BluetoothActivity::class.java))
                editor.putInt("printingTyp", Global.BLUETOOTH_PRINT).apply()
            } else if (rb_usb.isChecked) {
                editor.putInt("printingTyp", Global.USB_PRINT).apply()
            } else if (rb_network.isChecked) {
                val ip = ed_ip.text.toString().trim { it <= ' ' }
                if (ip.isNotEmpty()) {
                    editor.putString("networkIp", ip).apply()
                    editor.putInt("printingTyp", Global.NETWORK_PRINT).apply()
                } else {
                    ed_ip.error = "Can't be empty"
                }
            }
            // The controller IP, even if empty, and the brand flag are saved whatever printer type
            // is chosen.
            val centerIp = ed_ip_Cntr.text.toString().trim { it <= ' ' }
            editor.putString("hardware_ip", centerIp).apply()
            editor.putBoolean(Global.EPSON, rb_epson.isChecked).apply()

            print_dialog.dismiss()

            // The fragment is rebuilt except on the Bluetooth path, which has just started
            // BluetoothActivity.
            if (!rb_bt.isChecked) {
                setFragment()
            }
        }
        print_dialog.show()
    }

    /**
     * Tick flags for the counter dialog, rebuilt on each showing.
     */
    private var checkedCounter: BooleanArray? = null

    /**
     * Unregisters the handler so the service stops delivering messages to this activity's handler.
     */
    override fun onDestroy() {
        mHandler?.let { DrawerService.delHandler(it) }
        super.onDestroy()
    }

    /**
     * The handler is registered before the service starts. Any exception is recorded to
     * Crashlytics instead of crashing the activity.
     */
    fun setPrinter(){
        try {
            mHandler = MHandler(this, loginSp!!)
            DrawerService.addHandler(mHandler!!)

            val intent = Intent(this, DrawerService::class.java)
            startService(intent)
        }catch (e: Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Runs on the main looper. It keeps the context only through a WeakReference, so the service's
     * reference to the handler does not hold the activity strongly.
     */
    class MHandler internal constructor(activity: Context, loginSp:SharedPreferences):
        Handler(Looper.getMainLooper()) {
        var mActivity: WeakReference<Context>
        var loginSp:SharedPreferences

        init {
            mActivity = WeakReference(activity)
            this.loginSp = loginSp
        }

        /**
         * The result code comes from arg1. The buffer is read from the companion buf at the moment
         * each message is handled.
         */
        override fun handleMessage(msg: Message) {
            val context: Context? = mActivity.get()

            val result = msg.arg1
            val buff: ByteArray? = buf

            when (msg.what) {
                // Every successful connect result, whether network, Bluetooth or USB, writes the
                // whole buffer from offset 0, but only while the work thread reports a connection.
                Global.MSG_WORKTHREAD_SEND_CONNECTNETRESULT, Global.MSG_WORKTHREAD_SEND_CONNECTBTRESULT,
                Global.MSG_WORKTHREAD_SEND_CONNECTUSBRESULT -> {
                    // send the pending buffer to the connected printer
                    if (result == Global.SUCCESS) {
                        if (buff != null && DrawerService.workThread != null && DrawerService.workThread.isConnected) {
                            val data = Bundle()
                            data.putByteArray("bytespara1", buff)
                            data.putInt("intpara1", 0)
                            data.putInt("intpara2", buff.size)
                            data.putInt("completed", 0)
                            DrawerService.workThread.handleCmd(Global.CMD_POS_WRITE, data)
                        }
                    }
                }
                // A missing printingTyp defaults to network here, while the settings dialog
                // defaults to Bluetooth. A network reconnect uses port 9100.
                Global.CMD_POS_WRITERESULT -> {
                    if (result == Global.FAILED) {
                        // reconnect using the configured printing type
                        if (loginSp.getInt("printingTyp", Global.NETWORK_PRINT) == Global.NETWORK_PRINT) {
                            DrawerService.workThread.connectNet(loginSp.getString("networkIp", ""), 9100)
                        }
                        if (loginSp.getInt("printingTyp", Global.NETWORK_PRINT) == Global.BLUETOOTH_PRINT) {
                            // The Bluetooth target is "devNm" from the "bluetoothSp" preferences,
                            // and the old link is dropped before reconnecting.
                            val blueDevice = context!!.getSharedPreferences("bluetoothSp", MODE_PRIVATE)
                            DrawerService.workThread.disconnectBt()
                            DrawerService.workThread.connectBt(blueDevice.getString("devNm", ""))
                        } else if (loginSp.getInt("printingTyp", Global.NETWORK_PRINT) == Global.USB_PRINT) {
                            DrawerService.workThread.disconnectUsb()
                            connectUsb(context, loginSp)
                        }
                    } else {
                        // After a write that did not fail, the network link is closed one second
                        // later, whatever the printing type.
                        Handler().postDelayed({ DrawerService.workThread.disconnectNet() }, 1000)
                    }
                }
            }
        }

        /**
         * Requests permission for each device scanned until one matches the stored vendorId and
         * productId, which default to 0. If none matches, connectUsb receives null.
         */
        fun connectUsb(context: Context?, loginSp: SharedPreferences){
            val manager = context!!.getSystemService(USB_SERVICE) as UsbManager
            val permissionIntent = PendingIntent.getBroadcast(context, 0, Intent("versionx.token.USB_PERMISSION"), 0)
            val deviceList: HashMap<String, UsbDevice> = manager.deviceList

            var useDevice: UsbDevice? =  null

            for(device in deviceList.values){
                manager.requestPermission(device, permissionIntent)
                val vendorId = device.vendorId
                val productId = device.productId
                if (vendorId == loginSp.getInt("vendorId",0) && productId == loginSp.getInt("productId",0)) {
                    useDevice = device
                    break
                }
            }
            Toast.makeText(context,"connection 1",Toast.LENGTH_LONG).show()
            DrawerService.workThread.connectUsb(manager, useDevice)
        }
    }

    /**
     * One buffer is shared by every handler instance. It starts as an empty byte array, and
     * whatever it holds is sent after each successful connection.
     */
    companion object {
        var buf:ByteArray? = ("").toByteArray()
    }
}
