// Stand-in for the Epson ePOS2 SDK's Printer (printer driver not available here): builds ESC/POS bytes and sends them to "TCP:<host>" port 9100.
package com.epson.epos2.printer;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Printer {
    public static final int PARAM_DEFAULT = -2;
    public static final int ALIGN_CENTER = 1;
    public static final int CUT_FEED = 1;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private volatile Socket socket;
    private ReceiveListener listener;

    /**
     * All three arguments are ignored here, whereas the ePOS2 SDK's Printer uses the series and
     * language to set up its model.
     */
    public Printer(int series, int lang, Context context) {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void addTextAlign(int align) throws Epos2Exception {
        add(0x1B, 'a', align);
    }

    public void addTextSize(int width, int height) throws Epos2Exception {
        int w = width == PARAM_DEFAULT ? 1 : width;
        int h = height == PARAM_DEFAULT ? 1 : height;
        add(0x1D, '!', (w - 1) << 4 | (h - 1));
    }

    /**
     * Only underline and emphasis reach the buffer here; the SDK also applies reverse and color.
     */
    public void addTextStyle(int reverse, int ul, int em, int color) throws Epos2Exception {
        add(0x1B, '-', ul);
        add(0x1B, 'E', em);
    }

    public void addText(String data) throws Epos2Exception {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        buffer.write(bytes, 0, bytes.length);
    }

    public void addLineSpace(int linespc) throws Epos2Exception {
        add(0x1B, '3', linespc);
    }

    /**
     * type is ignored and the same cut command is always written, whereas the SDK cuts as the type
     * asks.
     */
    public void addCut(int type) throws Epos2Exception {
        add(0x1D, 'V', 66, 0);
    }

    public void clearCommandBuffer() {
        buffer.reset();
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (socket != null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        if (!target.startsWith("TCP:") || target.length() == 4) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(target.substring(4), 9100), timeout == PARAM_DEFAULT ? 5000 : timeout);
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        socket = s;
    }

    /** Writes the buffer, clears it, then reports code 0 from another thread as the driver does. */
    public void sendData(int timeout) throws Epos2Exception {
        try {
            OutputStream out = socket.getOutputStream();
            buffer.writeTo(out);
            out.flush();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
        }
        buffer.reset();
        ReceiveListener l = listener;
        if (l != null) {
            new Thread(() -> l.onPtrReceive(this, 0, new PrinterStatusInfo(), "")).start();
        }
    }

    public void disconnect() throws Epos2Exception {
        try {
            socket.close();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
        } finally {
            socket = null;
        }
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            buffer.write(b);
        }
    }
}
