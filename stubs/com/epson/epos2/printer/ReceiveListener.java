// Stand-in for the Epson ePOS2 SDK's print-job callback (printer driver not available here).
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
