/*
 * Builds a token slip as Epson ePOS2 printer commands and sends it over the connection chosen in
 * the shared preferences. setPrint queues alignment, text sizes, text lines and a cut in the
 * command buffer of the shared SelfFragment.mPrinter. sendByPrintingType then builds a target
 * string and calls printData, which connects through connectPrinter and sends what was queued.
 * setPrint needs SelfFragment.mPrinter to be set already, because it dereferences the printer with
 * !!, while printData returns false when the printer is null.
 */
package tokens.versionx.tokens.Util

import android.content.Context
import android.widget.EditText
import android.widget.Spinner
import android.widget.ToggleButton
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import tokens.versionx.tokens.Fragment.SelfFragment

/**
 * Builds a slip with setPrint, then sends it with sendByPrintingType. Both work on the shared
 * SelfFragment.mPrinter.
 */
class EpsonPrint:  ReceiveListener {

    companion object {
        private const val REQUEST_PERMISSION = 100
        private const val DISCONNECT_INTERVAL = 500

        var mEditTarget: EditText? = null

        var mSpnSeries: Spinner? = null

        var mSpnLang: Spinner? = null

        var mDrawer: ToggleButton? = null
    }


    private var mContext: Context? = null

    /**
     * Returns false, without rethrowing, when there is no printer or when connect throws any
     * exception.
     */
    private fun connectPrinter(target: String?): Boolean {
        if (SelfFragment.mPrinter == null) {
            return false
        }

        try {
            SelfFragment.mPrinter!!.connect(target, Printer.PARAM_DEFAULT)
        } catch (e: Exception) {
            return false
        }

        return true
    }

    private fun printData(target: String?): Boolean {
        if (SelfFragment.mPrinter == null) {
            return false
        }

        // When the connection fails, the queued slip is cleared, so a later setPrint starts on an
        // empty buffer instead of adding to the unsent commands.
        if (!connectPrinter(target)) {
            SelfFragment.mPrinter!!.clearCommandBuffer()

            return false
        }

        try {
            // If sending fails, the buffer is cleared and a disconnect is attempted; any error
            // from the disconnect is ignored and false is returned.
            SelfFragment.mPrinter!!.sendData(Printer.PARAM_DEFAULT)
        } catch (e: Exception) {
            SelfFragment.mPrinter!!.clearCommandBuffer()

            try {
                SelfFragment.mPrinter!!.disconnect()
            } catch (ex: Exception) {
                // Do nothing
            }

            return false
        }

        return true
    }


    // print process
    fun printSlip(context: Context, businessNm : String?, token: String, counterNm: String?) {
        setPrint(context, businessNm, token, counterNm)
        sendByPrintingType(context)
    }

    /**
     * Each getTextWidth call queues an addTextStyle command as well as returning a size. So for
     * "M" the style (0,0,0,0) is queued twice, then addTextSize(2, 2). The same value is used for
     * both width and height.
     */
    fun setPrint(context: Context?, businessNm : String?, token: String, counterNm: String?) {
        var textSize : Int
        val textData: StringBuilder = java.lang.StringBuilder()
        try {
            SelfFragment.mPrinter!!.addTextAlign(Printer.ALIGN_CENTER)

            textSize = getTextWidth("M") //2
            SelfFragment.mPrinter!!.addTextSize(textSize, getTextWidth("M"))

            textData.append(businessNm )

            SelfFragment.mPrinter!!.addText(
                textData.toString() + "\n"
                        + "\n"
            )

            // Emptying the builder after each addText means every line carries only its own field.
            textData.delete(0, textData.length)
            SelfFragment.mPrinter!!.addLineSpace(30)

             textSize = getTextWidth("N") //-2
            SelfFragment.mPrinter!!.addTextSize(textSize, getTextWidth("N"))

            textData.append(CommonMethods.getDate(System.currentTimeMillis(), "dd-MMM-yy hh:mm a"))


            SelfFragment.mPrinter!!.addText(
                textData.toString() + "\n"
                        + "\n"
            )

            textData.delete(0, textData.length)

             textSize = getTextWidth("M") //2
            SelfFragment.mPrinter!!.addTextSize(textSize, getTextWidth("M"))

            textData.append(counterNm)

            SelfFragment.mPrinter!!.addText(
                textData.toString() + "\n"
                        + "\n"
            )

            textData.delete(0, textData.length)

            textSize = getTextWidth("L") //3
            SelfFragment.mPrinter!!.addTextSize(textSize, getTextWidth("L"))
            // The token is printed with a leading '#', so token "12" prints as "#12" at size 3,
            // the largest size here.
            textData.append("#$token")


            SelfFragment.mPrinter!!.addText(
                textData.toString() + "\n"
                        + "\n"
            )

            textData.delete(0, textData.length)

            // The builder holds two newlines and addText adds two more, so four line feeds come
            // before the cut.
            textData.append("\n" + "\n")

            SelfFragment.mPrinter!!.addText(
                textData.toString() + "\n"
                        + "\n"
            )

            textData.delete(0, textData.length)

            SelfFragment.mPrinter!!.addCut(Printer.CUT_FEED)
        } catch (e: Epos2Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The printing type defaults to Bluetooth. A stored value that matches none of the three
     * branches sends nothing, and the slip stays queued. The Boolean from printData is ignored.
     */
    private fun sendByPrintingType(context: Context) {
        val pref = context.getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE)
        val prefSp = context.getSharedPreferences("bluetoothSp", Context.MODE_PRIVATE)

        when (pref.getInt("printingTyp", Global.BLUETOOTH_PRINT)) {
            Global.BLUETOOTH_PRINT -> {
                val address = prefSp.getString("devNm", "")
                printData("BT:$address")
            }
            Global.NETWORK_PRINT -> {
                val ip = pref.getString("networkIp", "")
                printData("TCP:$ip")
            }
            Global.USB_PRINT -> {
                printData("USB:")
            }
        }
    }

    /**
     * Maps "L" to 3, "M" to 2 and "N" to -2, and any other string also gives -2. The third
     * addTextStyle argument is 1 only for "L".
     */
    private fun getTextWidth(textSize: String): Int {
        var width = -2
        when (textSize) {
            "L" -> {
                width = 3
                SelfFragment.mPrinter!!.addTextStyle(0, 0, 1, 0)
            }
            "M" -> {
                width = 2
                SelfFragment.mPrinter!!.addTextStyle(0, 0, 0, 0)
            }
            "N" -> {
                width = -2
                SelfFragment.mPrinter!!.addTextStyle(0, 0, 0, 0)
            }
        }
        return width
    }

    /**
     * Uses the same mapping as getTextWidth but queues no printer command.
     */
    private fun getTextHeight(textSize: String): Int {
        var height = -2
        when (textSize) {
            "L" -> height = 3
            "M" -> height = 2
            "N" -> height = -2
        }
        return height
    }

    /**
     * Only writes a line to stdout; the status and the job id are ignored.
     */
    override fun onPtrReceive(printer: Printer, code: Int, printerStatusInfo: PrinterStatusInfo, printJobId: String) {
        println("receiving ")
    }
}
