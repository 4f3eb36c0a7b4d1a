// Stand-in for the Epson ePOS2 SDK's printer status (printer driver not available here).
package com.epson.epos2.printer;

public class PrinterStatusInfo {
}
