package tokens.versionx.tokens;

import static org.junit.Assert.assertEquals;
import static tokens.versionx.tokens.AppTestSupport.sql;
import static tokens.versionx.tokens.AppTestSupport.waitFor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tokens.versionx.tokens.Activity.HomeActivity;
import tokens.versionx.tokens.Util.CommonMethods;

/** The self kiosk issues numbered tokens. */
@RunWith(RobolectricTestRunner.class)
public class SelfKioskTest {
    private SharedPreferences sp;
    private HomeActivity home;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        sp = AppTestSupport.loggedIn();
        sp.edit().putBoolean("admin", false).putBoolean("epson", false).putInt("printingTyp", 3).commit();
    }

    private void open() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        rv = home.findViewById(R.id.rv_self_list);
        waitFor(() -> rv.getAdapter() != null && rv.getChildCount() == 3);
    }

    private View tile(int i) {
        return rv.getChildAt(i);
    }

    /** Taps the tile and waits until its slip with the token number is handed to printing. */
    private void tap(int i, String tkn) throws Exception {
        String nm = ((TextView) tile(i).findViewById(R.id.tv_self_nm)).getText().toString();
        HomeActivity.Companion.setBuf(null);
        tile(i).performClick();
        waitFor(() -> {
            byte[] b = HomeActivity.Companion.getBuf();
            return b != null && new String(b).contains(nm) && new String(b).contains("#" + tkn + "\n");
        });
    }

    // Tiles show the departments in their colours; a tap issues token 1 and prints it.
    @Test
    public void tapIssuesAndPrintsToken() throws Exception {
        open();
        assertEquals("Billing", ((TextView) tile(1).findViewById(R.id.tv_self_nm)).getText().toString());
        assertEquals(Color.rgb(63, 81, 181), ((ColorDrawable) tile(1).getBackground()).getColor());
        tap(1, "1");
        assertEquals("1", sql("SELECT tkn FROM display WHERE cId = 3"));
    }

    // Group-wide then per-department numbering; a free counter gets a display row, else a queue row.
    @Test
    public void numberingAndPlacement() throws Exception {
        open();
        tap(0, "1");
        tap(1, "2");
        tap(1, "3");
        assertEquals("3", sql("SELECT sqnNo FROM settings WHERE gId = 'grpA'"));
        sql("UPDATE settings SET sqn = 2 WHERE gId = 'grpA'");
        tap(2, "1");
        tap(2, "2");
        assertEquals("2", sql("SELECT tkn FROM dept WHERE id = 3"));
        assertEquals("1:1 3:2", sql("SELECT GROUP_CONCAT(cId, ':', tkn ORDER BY cId SEPARATOR ' ') FROM display"));
        assertEquals("2:3 3:1 3:2", sql("SELECT GROUP_CONCAT(deptId, ':', tkn ORDER BY deptId, tkn SEPARATOR ' ') FROM queue"));
        assertEquals("5", sql("SELECT COUNT(*) FROM log"));
    }

    // A token on a new day restarts at 1 and the day is stored.
    @Test
    public void newDayRestartsAtOne() throws Exception {
        sql("UPDATE settings SET sqnNo = 41");
        long today = CommonMethods.getTodaysDate();
        sp.edit().putLong("lastyTokenUpdated", today - 86400000).commit();
        open();
        tap(0, "1");
        assertEquals(today, sp.getLong("lastyTokenUpdated", 0));
        tap(0, "2");
    }

    // A kiosk whose view is rebuilt shows its tiles again, and a tap still issues a token.
    @Test
    public void rebuiltKioskShowsTiles() throws Exception {
        open();
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment kiosk = fm.findFragmentById(R.id.container);
        fm.beginTransaction().detach(kiosk).commitNow();
        fm.beginTransaction().attach(kiosk).commitNow();
        rv = home.findViewById(R.id.rv_self_list);
        waitFor(() -> rv.getAdapter() != null && rv.getChildCount() == 3);
        tap(0, "1");
    }
}
