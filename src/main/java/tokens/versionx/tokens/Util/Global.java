/*
 * Holds shared constants: integer message and command codes, print mode values, and string keys
 * naming preference files and the entries stored in them. The preference keys tie the classes
 * together. BroadCastReceiver reads IS_LOGGED_IN and PRINTING from the SP file and writes the USB
 * IDs there. CustomAdapter compares row text with DEVICE_NAME from BLUETOOTH_SP.
 * DeleteOldDataFromDbAsync builds its JDBC connection from the HARDWARE entries.
 */
package tokens.versionx.tokens.Util;

public class Global {
    /**
     * Work-thread message codes come in request and result pairs, such as CONNECTUSB 100028 and
     * CONNECTUSBRESULT 100029.
     */
    public static final int MSG_WORKTHREAD_HANDLER_CONNECTNET = 100000;
    public static final int MSG_WORKTHREAD_HANDLER_CONNECTBLE = 100030;
    public static final int MSG_WORKTHREAD_SEND_CONNECTNETRESULT = 100001;
    public static final int MSG_WORKTHREAD_HANDLER_CONNECTBT = 100004;
    public static final int MSG_WORKTHREAD_HANDLER_CONNECTUSB = 100028;
    public static final int MSG_WORKTHREAD_SEND_CONNECTBLERESULT = 100031;
    public static final int MSG_WORKTHREAD_SEND_CONNECTUSBRESULT = 100029;
    public static final int MSG_WORKTHREAD_SEND_CONNECTBTRESULT = 100005;
    public static final int MSG_ALLTHREAD_READY = 100300;
    public static final int FAILED = 0;
    public static final int SUCCESS = 1;
    /**
     * Print mode values stored under PRINTING.
     */
    public static final int BLUETOOTH_PRINT = 0;
    public static final int NETWORK_PRINT = 1;
    public static final int USB_PRINT = 2;
    /**
     * POS command codes mostly pair a command with a result code one higher, such as CMD_POS_WRITE
     * 100100 and CMD_POS_WRITERESULT 100101.
     */
    public static final int CMD_POS_WRITE = 100100;
    public static final int CMD_POS_WRITERESULT = 100101;
    public static final int CMD_POS_READ = 100102;
    public static final int CMD_POS_SETKEY = 100104;
    public static final int CMD_POS_SETKEYRESULT = 100105;
    public static final int CMD_POS_CHECKKEY = 100106;
    public static final int CMD_POS_CHECKKEYRESULT = 100107;
    public static final int CMD_POS_PRINTPICTURE = 100108;
    public static final int CMD_POS_PRINTPICTURERESULT = 100109;
    public static final int CMD_POS_STEXTOUT = 100110;
    public static final int CMD_POS_STEXTOUTRESULT = 100111;
    public static final int CMD_POS_SALIGN = 100112;
    public static final int CMD_POS_SALIGNRESULT = 100113;
    public static final int CMD_POS_SETLINEHEIGHT = 100114;
    public static final int CMD_POS_SETLINEHEIGHTRESULT = 100115;
    public static final int CMD_POS_SETRIGHTSPACE = 100116;
    public static final int CMD_POS_SETRIGHTSPACERESULT = 100117;
    public static final int CMD_POS_SETCHARSETANDCODEPAGE = 100118;
    public static final int CMD_POS_SETCHARSETANDCODEPAGERESULT = 100119;
    public static final int CMD_POS_SETBARCODE = 100120;
    public static final int CMD_POS_SETBARCODERESULT = 100121;
    public static final int CMD_POS_SETQRCODE = 100122;
    public static final int CMD_POS_SETQRCODERESULT = 100123;
    public static final int CMD_EPSON_SETQRCODE = 100123;
    public static final int CMD_EPSON_SETQRCODERESULT = 100124;
    public static final int CMD_POS_PRINTBWPICTURE = 100306;
    public static final int CMD_EMBEDDED_SEND_TO_UART = 100312;
    public static final int CMD_EMBEDDED_SEND_TO_UART_RESULT = 100313;
    public static final int CMD_WRITE = 100304;
    public static final int CMD_WRITERESULT = 100305;
    /**
     * Parameter names whose string values are the lowercase forms of the constant names.
     */
    public static final String BYTESPARA1 = "bytespara1";
    public static final String BYTESPARA2 = "bytespara2";
    public static final String INTPARA1 = "intpara1";
    public static final String INTPARA2 = "intpara2";
    public static final String INTPARA3 = "intpara3";
    public static final String INTPARA4 = "intpara4";
    public static final String INTPARA5 = "intpara5";
    public static final String INTPARA6 = "intpara6";
    public static final String STRPARA1 = "strpara1";
    public static final String STRPARA2 = "strpara2";
    public static final String PARCE1 = "parce1";
    public static final String PARCE2 = "parce2";
    /**
     * Changing any preference key string makes values saved under the old key unreadable. For
     * PRINTING, BroadCastReceiver then falls back to BLUETOOTH_PRINT.
     */
    public static final String PRINTING="printingTyp";
    public static final String PACKAGE_NAME = "versionx.token";

    public static final String GROUP_NAME = "groupName";
    public static final String WIDTH = "width";
    public static final String GROUP_ID = "grpId";
    public static final String UNDERLINE = "underLine";
    public static final String COMPLETED = "completed";
    public static final int NOT_EXECUTED = -1;
    public static final String LEFT_ALIGN = "left";
    public static final String CENTER_ALIGN = "center";
    public static final String RIGHT_ALIGN = "right";
    public static final String SIZE_NORMAL = "N";
    public static final String SIZE_MEDIUM = "M";
    public static final String SIZE_LARGE = "L";

    /**
     * Several keys here are static but not final, so code can reassign them at runtime; the shown
     * code only reads them.
     */
    public static String VERSION_NUMBER= "verisonNumber";
    public static final String BIZ_ID= "bizId";
    public static String LAST_TOKEN_UPDATE_DT = "lastyTokenUpdated";
    public static String BIZ_COMPANY_NAME = "biz_nm";
    public static String BIZ_COMPANY_IMG = "ProfileImg";
    public static String BIZ_EXPIRY_DATE = "expiryDate";
    /**
     * CustomAdapter shows Connected only where this stored value exactly equals a row's MAC text.
     */
    public static final String DEVICE_NAME="devNm";
    public static final String NETWORK_IP="networkIp";
    /**
     * Together with HARDWARE_DB, HARDWARE_DB_USER and HARDWARE_DB_PASSWORD, this key supplies the
     * host, database name and credentials for the JDBC connection in DeleteOldDataFromDbAsync.
     */
    public static final String HARDWARE_IP="hardware_ip";
    public static String RELOAD="reload";
    public static final String HARDWARE="hardware";
    /**
     * Written when USB permission is granted, from the chosen device's vendor and product IDs.
     */
    public static final String USB_VENDORID="vendorId";
    public static final String USB_PRODUCT_ID="productId";
    /**
     * Used both as the PendingIntent action for permission requests and as the action onReceive
     * matches, so both sides always agree.
     */
    public static final String ACTION_USB_PERMISSION = "versionx.token.USB_PERMISSION";
    /**
     * BroadCastReceiver does nothing unless this boolean is true; a missing entry counts as logged
     * out.
     */
    public static String IS_LOGGED_IN = "IsLoggedIn";
    public static final String UUID = "uuid";
    public static final String HARDWARE_DB_USER="db_usernm";
    public static final String HARDWARE_DB_PASSWORD="db_userPassword";
    public static String CHECK_INTERNET_MSG = "Check your internet connection and try again!";
    public static String NO_INTERNET_MSG = "No Internet Connection! Try again";
    public static String ADMIN = "admin";
    public static String EPSON = "epson";
    public static final String HARDWARE_DB="hwDb";
    /**
     * Name of the private preference file holding login, print mode, USB and database settings.
     */
    public static final String SP="LOGIN_SP";
    public static final String APP_NAME="entryToken";
    /**
     * Separate preference file, read by CustomAdapter for DEVICE_NAME.
     */
    public static final String BLUETOOTH_SP="bluetoothSp";

}
