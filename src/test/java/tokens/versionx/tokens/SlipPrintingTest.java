package tokens.versionx.tokens;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;

import tokens.versionx.tokens.Activity.HomeActivity;
import tokens.versionx.tokens.Fragment.SelfFragment;
import tokens.versionx.tokens.Printing.DrawerService;
import tokens.versionx.tokens.Util.Global;

/** Slips from the self kiosk reach a network printer at 127.0.0.1:9100. */
@RunWith(RobolectricTestRunner.class)
public class SlipPrintingTest {
    SharedPreferences sp;
    ServerSocket printer;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        sp = AppTestSupport.loggedIn();
        sp.edit().putBoolean("admin", false).putInt("printingTyp", 1).putString("networkIp", "127.0.0.1").commit();
        freshService();
        // Bound to loopback with a backlog of 5. The 15-second accept timeout matches waitFor's
        // limit, so a missing connection fails instead of blocking forever.
        printer = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.1"));
        printer.setSoTimeout(15000);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /** The printing service created anew, without handlers or a pending slip from earlier tests. */
    static void freshService() throws Exception {
        // handlers is a static list, so handlers registered by earlier activities would otherwise
        // still receive this test's messages. Reflection reaches it to clear it.
        Field f = DrawerService.class.getDeclaredField("handlers");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
        // The old work thread is stopped before the field is nulled, so a new one can be made.
        if (DrawerService.workThread != null) {
            DrawerService.workThread.quit();
        }
        DrawerService.workThread = null;
        // Clears the slip buffer so a check cannot match a slip left by an earlier test.
        HomeActivity.Companion.setBuf(null);
        Robolectric.buildService(DrawerService.class).create();
    }

    static void tapFirstTile() throws InterruptedException {
        tapFirstTile(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    static void tapFirstTile(HomeActivity home) throws InterruptedException {
        RecyclerView rv = home.findViewById(R.id.rv_self_list);
        // Tiles load asynchronously, so the test waits until at least one is laid out.
        AppTestSupport.waitFor(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
    }

    /** Waits until the pending slip has arrived in full on the printer's stream and checks it. */
    static void slipArrives(InputStream in) throws Exception {
        AppTestSupport.waitFor(() -> {
            try {
                // Compares bytes already written with the buffer's length. For a 40-byte slip it
                // waits until 40 are available, then readNBytes reads exactly those for the
                // equality check.
                return HomeActivity.Companion.getBuf() != null && in.available() >= HomeActivity.Companion.getBuf().length;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        byte[] slip = HomeActivity.Companion.getBuf();
        assertArrayEquals(slip, in.readNBytes(slip.length));
    }

    /**
     * accept and readAllBytes block, so they run off the main thread while the looper is driven.
     * The task finishes only once the app closes the connection.
     */
    private FutureTask<byte[]> received() {
        FutureTask<byte[]> got = new FutureTask<>(() -> {
            try (Socket s = printer.accept()) {
                return s.getInputStream().readAllBytes();
            }
        });
        new Thread(got).start();
        return got;
    }

    private static void assertSlip(String slip) {
        // The slip must hold the business name, the first department and token 1, the first token
        // after the reset.
        assertTrue(slip, slip.contains("Demo Clinic") && slip.contains("General") && slip.contains("#1\n"));
    }

    /** Taps home's first tile and gives what the printer got until the connection was closed. */
    private byte[] slipFrom(HomeActivity home) throws Exception {
        FutureTask<byte[]> got = received();
        tapFirstTile(home);
        AppTestSupport.waitFor(() -> {
            // Advancing the main looper's clock by 100 ms lets delayed posts run while the accept
            // thread waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return got.isDone();
        });
        return got.get();
    }

    @Test
    public void otherPrinterGetsSlipThenConnectionIsDropped() throws Exception {
        sp.edit().putBoolean("epson", false).commit();
        byte[] got = slipFrom(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertArrayEquals(HomeActivity.Companion.getBuf(), got);
        assertSlip(new String(got, ISO_8859_1));
        // The connection is dropped after one slip, which is also why readAllBytes returned.
        assertFalse(DrawerService.workThread.isConnected());
    }

    // A recreated Home leaves no second handler behind: the slip goes out once.
    @Test
    public void recreatedHomePrintsSlipOnce() throws Exception {
        sp.edit().putBoolean("epson", false).commit();
        // recreate builds a second activity instance. The bytes must equal the buffer exactly, so
        // a slip sent twice would fail on length.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup().recreate();
        byte[] got = slipFrom(home.get());
        assertArrayEquals(HomeActivity.Companion.getBuf(), got);
    }

    @Test
    public void epsonPrinterGetsSlip() throws Exception {
        assertSlip(new String(slipFrom(Robolectric.buildActivity(HomeActivity.class).setup().get()), ISO_8859_1));
    }

    // Settings then OK replaces the kiosk; the old kiosk going away leaves the new one's Epson printer.
    @Test
    public void epsonSlipAfterKioskReplaced() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The old kiosk is kept to check by identity that OK replaced it.
        Object kiosk = home.getSupportFragmentManager().findFragmentById(R.id.container);
        shadowOf(home).clickMenuItem(R.id.setting);
        // OK with the settings unchanged still rebuilds the kiosk.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_print).performClick();
        AppTestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) != kiosk);
        assertSlip(new String(slipFrom(home), ISO_8859_1));
    }

    @Test
    public void slipBytesFollowEscPosLayout() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SelfFragment self = (SelfFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The date and time vary, so a text of two digits, a three-letter month, two digits and an
        // hh:mm AM or PM time is masked.
        String slip = new String(self.getPrintingBytes("General", "7"), ISO_8859_1)
                .replaceFirst("\\d\\d-\\w{3}-\\d\\d \\d\\d:\\d\\d [AP]M", "<date>");
        // \33 is ESC. In ESC/POS, "ESC ! n" selects a print mode and "ESC a 1" centres the line.
        // The pattern is centred name, date and department, then the token and blank feed lines.
        assertEquals("\33!\0\33a\1\33!\200Demo Clinic\n\n\33!\0\33a\1<date>\n\n"
                + "\33! \33a\1\33!0General\33!0\n\n#7\n\n\n\n\n", slip);
    }

    @Test
    public void failedWriteReconnectsAndResends() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A known buffer lets the test tell a resend apart from a new slip.
        HomeActivity.Companion.setBuf("slip".getBytes(ISO_8859_1));
        FutureTask<byte[]> got = received();
        // A FAILED write result sent to Home's handler must reconnect and send the buffer again.
        // The printer receiving "slip" proves the resend happened.
        home.getMHandler().obtainMessage(Global.CMD_POS_WRITERESULT, Global.FAILED, 0).sendToTarget();
        AppTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return got.isDone();
        });
        assertEquals("slip", new String(got.get(), ISO_8859_1));
    }
}
