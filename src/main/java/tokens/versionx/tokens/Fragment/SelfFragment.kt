/*
 * Shows the departments in a two-column grid and prints a token slip when the grid's adapter calls
 * printSelfMode with a name and number. Printing goes either to an Epson helper or to a byte
 * buffer built here, which is sent over Bluetooth, network or USB through the shared
 * DrawerService.workThread. HomeActivity.buf holds pending bytes while a connection is still being
 * opened. The companion mPrinter is an Epson Printer whose receive callback disconnects it on a
 * background thread. initGUI must run first, because it sets the preferences and the list that
 * loading and printing rely on.
 */
package tokens.versionx.tokens.Fragment

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener

import java.io.ByteArrayOutputStream
import java.io.IOException

import tokens.versionx.tokens.Activity.HomeActivity
import tokens.versionx.tokens.Model.Department
import tokens.versionx.tokens.Printing.DrawerService
import tokens.versionx.tokens.R
import tokens.versionx.tokens.Repository.DepartmentsRepository
import tokens.versionx.tokens.Util.CommonMethods
import tokens.versionx.tokens.Util.EpsonPrint
import tokens.versionx.tokens.Util.Global
import tokens.versionx.tokens.ViewModel.DepartmentFactory
import tokens.versionx.tokens.ViewModel.DepartmentsViewModel
import tokens.versionx.tokens.adapter.SelfModuleListAdapter

/**
 * Bundle keys that newInstance writes and onCreate reads back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The fragment is both the adapter's print listener and the receive listener of the Epson printer
 * it creates.
 */
class SelfFragment : Fragment(), SelfModuleListAdapter.printingDataInterface, ReceiveListener {
    private var param1: String? = null
    private var param2: String? = null
    var sp: SharedPreferences? = null
    var rv_modules_list: RecyclerView? = null
    private var selfModuleListAdapter: SelfModuleListAdapter? = null
    /**
     * The adapter holds this same list object, so clearing and refilling it is enough before
     * notifying.
     */
    var departemntList: ArrayList<Department>? = null
    /**
     * Milliseconds slept between disconnect attempts while the printer reports it is still
     * processing.
     */
    var DISCONNECT_INTERVAL = 500
    /**
     * Remembers which Printer this instance created, so that finalizeObject leaves alone one
     * created by another instance.
     */
    private var ownPrinter: Printer? = null

    companion object {
        /**
         * Shared by every SelfFragment, so each new view's initializePrinterObject replaces the
         * previous instance's printer.
         */
        var mPrinter: Printer? = null

        @JvmStatic
        fun newInstance(param1: String, param2: String): SelfFragment {
            val fragment = SelfFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_self, container, false)
        initGUI(v)

        return v
    }

    private fun initGUI(v: View) {
        rv_modules_list = v.findViewById(R.id.rv_self_list)
        val mLayoutManager = GridLayoutManager(requireContext(), 2)
        rv_modules_list!!.layoutManager = mLayoutManager
        rv_modules_list!!.setHasFixedSize(true)

        // Must be set before any print request, because printSelfMode and getPrintingBytes
        // dereference sp with !!.
        sp = requireContext().getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE)
        departemntList=ArrayList<Department>()
        getDepartments()



        initializePrinterObject()

    }
    fun getDepartments() {
        // The ViewModel is scoped to this fragment, so repeated calls reuse one instance and the
        // factory runs only the first time.
        val vm = ViewModelProvider(
            this, DepartmentFactory(requireContext(), DepartmentsRepository()))
            .get(DepartmentsViewModel::class.java)

        val dp = vm.getAllDepartments()
        // The observer removes itself on the first emission, so each call handles a single load;
        // only a non-empty result sets or refreshes the adapter.
        dp.observe(this){
                departments->
            dp.removeObservers(this)
            departemntList!!.clear()
            if(departments !=null  && departments.size>0){
                departemntList!!.addAll(departments)
                setSelfAdapter()

            }



        }
    }

    fun setSelfAdapter() {
        // The adapter is built once for each view around the departemntList that initGUI made;
        // later loads refill that list and only notify.
        if (rv_modules_list!!.adapter==null) {
            selfModuleListAdapter =
                SelfModuleListAdapter(departemntList, requireContext());
            rv_modules_list!!.adapter = selfModuleListAdapter

            selfModuleListAdapter!!.setPrintListner(this)
        }else{
            selfModuleListAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * The Epson flag defaults to true, so the Epson path runs when no setting is saved. no!!
     * throws on a null number in both paths.
     */
    override fun printSelfMode(nm: String?, no: String?) {
        if(sp!!.getBoolean(Global.EPSON,true)){
            EpsonPrint().printSlip(requireContext(),sp!!.getString(Global.BIZ_COMPANY_NAME,""),no!!,nm)

        }else{
            // The bytes are also kept in HomeActivity.buf so they stay available if a connection
            // has to be opened first.
            HomeActivity.buf=getPrintingBytes(nm!!,no!!)
            sendByPrintingType(requireContext(),HomeActivity.buf!!)
        }

    }
    /**
     * Picks the transport from the saved printingTyp, which defaults to Bluetooth. Each branch
     * writes the whole buffer (offset 0, length buf.size) when the thread is already connected,
     * and otherwise starts a connection.
     */
    private fun sendByPrintingType(context:Context,buf:ByteArray?){
        val sp2 = context.getSharedPreferences("bluetoothSp", Context.MODE_PRIVATE)
        val sp = context.getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE)
        val pType = sp.getInt("printingTyp", Global.BLUETOOTH_PRINT)
        // A null or still-connecting work thread only shows a toast. A disconnected one reconnects
        // to the saved devNm, and only if that name is non-empty; with an empty name nothing is
        // sent.
        if (pType == Global.BLUETOOTH_PRINT) {
            if (DrawerService.workThread != null && !DrawerService.workThread.isConnecting) {
                if (DrawerService.workThread != null && DrawerService.workThread.isConnected) {
                    val data = Bundle()
                    data.putByteArray("bytespara1", buf)
                    data.putInt("intpara1", 0)
                    data.putInt("intpara2", buf!!.size)
                    DrawerService.workThread.handleCmd(Global.CMD_POS_WRITE, data)
                } else {
                    val devNm: String = sp2.getString("devNm", "")!!
                    if (devNm.length != 0) {
                        HomeActivity.buf=buf
                        DrawerService.workThread.connectBt(sp2.getString("devNm", ""))
                    }
                }
            } else {
                Toast.makeText(context, "Wait, Bluetooth is being connected", Toast.LENGTH_LONG).show()
            }
        } else if (pType == Global.NETWORK_PRINT) {
            // When not connected it opens a connection to the saved networkIp on port 9100 after
            // storing buf; with a null work thread nothing happens.
            if (DrawerService.workThread != null && !DrawerService.workThread.isConnected) {
                HomeActivity.buf=buf
                DrawerService.workThread.connectNet(
                    sp.getString("networkIp", ""),
                    9100
                )
            } else if (buf != null && DrawerService.workThread != null && DrawerService.workThread.isConnected) {
                val data = Bundle()
                data.putByteArray("bytespara1", buf)
                data.putInt("intpara1", 0)
                data.putInt("intpara2", buf.size)
                data.putInt("intpara3", 0)
                DrawerService.workThread.handleCmd(Global.CMD_POS_WRITE, data)
            }
        } else if (pType == Global.USB_PRINT) {
            val usbManager =
                context.getSystemService(Context.USB_SERVICE) as UsbManager
            val dev = usbManager.deviceList
            var usbDevice: UsbDevice? = null
            // usbDevice takes each device in turn and stops at a productId/vendorId match. With
            // two devices and no match it ends as the second one, and it is null only when the
            // list is empty.
            for (device in dev.values) {
                usbDevice = device
                if (device.productId == sp.getInt(
                        "productId",
                        0
                    ) && device.vendorId == sp.getInt("vendorId", 0)
                ) {
                    break
                }
            }
            // This branch does not store buf in HomeActivity.buf before connecting.
            if (DrawerService.workThread != null) {
                if (!DrawerService.workThread.isConnected) {
                    DrawerService.workThread.connectUsb(usbManager, usbDevice)
                } else if (buf != null) {
                    val data = Bundle()
                    data.putByteArray("bytespara1", buf)
                    data.putInt("intpara1", 0)
                    data.putInt("intpara2", buf.size)

                    DrawerService.workThread.handleCmd(Global.CMD_POS_WRITE, data)
                }
            }
        }
    }

    /**
     * Builds the slip in order: the company name (underlined), a blank line, the current date, the
     * name in the "width" and "L" styles, then "#" plus the number and five newlines. For example,
     * tknNo "12" prints "#12". Kotlin's toByteArray encodes as UTF-8. An IOException makes the
     * result null.
     */
    fun getPrintingBytes(nm:String,tknNo:String):ByteArray? {


        val outputStream = ByteArrayOutputStream()
        var bytes: ByteArray? = null
        try {
            outputStream.write(alignText("N"))
            outputStream.write(alignText("center"))
            outputStream.write(alignText("underLine"))
            outputStream.write(sp!!.getString(Global.BIZ_COMPANY_NAME, "")!!.toByteArray())

            outputStream.write("\n\n".toByteArray())
            outputStream.write(alignText("N"))
            outputStream.write(alignText("center"))


            outputStream.write(
                CommonMethods.getDate(
                    System.currentTimeMillis(),
                    "dd-MMM-yy hh:mm a"
                ).toByteArray()
            )

            outputStream.write("\n\n".toByteArray())

            outputStream.write(alignText("width"))
            outputStream.write(alignText("center"))
            outputStream.write(alignText("L"))

            outputStream.write(nm.toByteArray())
            outputStream.write(alignText("L"))

            outputStream.write("\n\n".toByteArray())
            outputStream.write(("#"+tknNo).toByteArray())


            outputStream.write("\n\n\n\n\n".toByteArray())
            // The bytes are taken before close; for a ByteArrayOutputStream, flush and close do
            // not change them.
            bytes = outputStream.toByteArray()
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            bytes = null
        }

        return bytes
    }

    /**
     * Maps a style name to a 3-byte sequence. The arrays are created on every call, so setting the
     * third byte in place never carries over between calls. The third byte starts at 0x00 and is
     * ORed with 0x80 for "underLine", 0x20 for "width" or "M", 0x30 for "L", and 0x00 for "N" or
     * any unknown name. For example, "L" gives 1B 21 30.
     */
    private fun alignText(style: String): ByteArray {
        val alignCenter = byteArrayOf(0x1B, 0x61, 0x01)
        val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)
        val alignRight = byteArrayOf(0x1B, 0x61, 0x02)

        val underLineOn = byteArrayOf(0x1B, 0x21, 0x00)
        val boldOn = byteArrayOf(0x1B, 0x21, 0x00)
        val doubleWidthOn = byteArrayOf(0x1B, 0x21, 0x00)
        val underLineOff = byteArrayOf(0x1B, 0x21, 0x00)
        val boldOff = byteArrayOf(0x1B, 0x21, 0x00)
        when (style) {
            "center" -> {
                return alignCenter
            }
            "right" -> {
                return alignRight
            }
            "left" -> {
                return alignLeft
            }
            "underLine" -> {
                underLineOn[2] = (underLineOff[2].toInt() or 0x80).toByte()
                return underLineOn
            }
            "width" -> {
                doubleWidthOn[2] = (doubleWidthOn[2].toInt() or 0x20).toByte()
                return doubleWidthOn
            }
            "L" -> {
                boldOn[2] = (boldOff[2].toInt() or 0x30).toByte()
                return boldOn
            }
            "M" -> {
                boldOn[2] = (boldOff[2].toInt() or 0x20).toByte()
                return boldOn
            }
            "N" -> {
                boldOn[2] = (boldOff[2].toInt() or 0x00).toByte()
                return boldOn
            }
        }
        boldOn[2] = (boldOff[2].toInt() or 0x00).toByte()
        return boldOn
    }
    /**
     * Returns false if the Printer constructor throws; mPrinter then keeps its previous value and
     * no listener is registered.
     */
    private fun initializePrinterObject(): Boolean {
            try {
                mPrinter =Printer(6, 0, requireContext())
                ownPrinter = mPrinter

            } catch (e: Exception) {
                return false
            }
        // Registration makes onPtrReceive fire for this printer.
        mPrinter!!.setReceiveEventListener(this)


        return true
    }

    /**
     * Uses the identity check !== so that only this instance's own printer is released.
     */
    private fun finalizeObject() {
        if (mPrinter == null || mPrinter !== ownPrinter) {
            return
        }
        mPrinter!!.setReceiveEventListener(null)
        mPrinter = null
    }

    private fun disconnectPrinter() {
        if (mPrinter == null) {
            return
        }

        // Retries while the printer reports ERR_PROCESSING, sleeping DISCONNECT_INTERVAL between
        // tries; any other error ends the loop. clearCommandBuffer then runs whether or not the
        // disconnect succeeded.
        while (true) {
            try {
                mPrinter!!.disconnect()
                break
            } catch (e: Exception) {
                if (e is Epos2Exception) {
                    //Note: If printer is processing such as printing and so on, the disconnect API returns ERR_PROCESSING.
                    if (e.errorStatus == Epos2Exception.ERR_PROCESSING) {
                        try {
                            Thread.sleep(DISCONNECT_INTERVAL.toLong())
                        } catch (ex: Exception) {
                        }
                    } else {
                        requireActivity().runOnUiThread(Runnable {
                        })
                        break
                    }
                } else {
                    requireActivity().runOnUiThread(Runnable {
                    })
                    break
                }
            }
        }
        mPrinter!!.clearCommandBuffer();

    }
    /**
     * Runs after every receive event, whatever the code or status. The disconnect is handed to a
     * new thread because its retry loop sleeps and would block the UI thread.
     */
    override fun onPtrReceive(printer: Printer?, code: Int, status: PrinterStatusInfo?, printJobId: String?) {
        requireActivity().runOnUiThread(Runnable {
            Thread {
                disconnectPrinter()
            }.start()

        })
    }

    override fun onDestroy() {
        // mPrinter is shared, so an instance clears it only while it still holds the one it made.
        finalizeObject()
        super.onDestroy()
    }

}
