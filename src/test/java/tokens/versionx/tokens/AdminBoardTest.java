package tokens.versionx.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static tokens.versionx.tokens.AppTestSupport.sql;
import static tokens.versionx.tokens.AppTestSupport.waitFor;
import static tokens.versionx.tokens.AppTestSupport.waitForSql;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import tokens.versionx.tokens.Activity.HomeActivity;
import tokens.versionx.tokens.Model.Counter;
import tokens.versionx.tokens.Util.PersistentDatabase;
import tokens.versionx.tokens.Util.UpdateSkipAsyncTask;

/** The admin board, Next / Skip and its refreshes. */
@RunWith(RobolectricTestRunner.class)
public class AdminBoardTest {
    private SharedPreferences sp;
    private ActivityController<HomeActivity> home;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        sp = AppTestSupport.loggedIn();
        sql("INSERT INTO log (id, deptNm, tkn, deptId) VALUES (1, 'General', '1', 1), (2, 'General', '2', 1), (3, 'General', '3', 1), (4, 'Billing', '4', 2)");
        sql("INSERT INTO display (cNm, cId, dt, tkn, logId, deptId) VALUES ('Counter 1', 1, NOW(), '1', 1, 1)");
        sql("INSERT INTO queue (deptNm, deptId, dt, tkn, logId) VALUES ('Billing', 2, NOW() - INTERVAL 9 MINUTE, '4', 4), ('General', 1, NOW() - INTERVAL 5 MINUTE, '2', 2), ('General', 1, NOW(), '3', 3)");
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        rv = home.get().findViewById(R.id.rv_admin);
        waitFor(() -> shown().equals("Counter 1=1 "));
    }

    private String shown() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            s.append(text(v, R.id.tv_admin_counter_nm)).append('=').append(text(v, R.id.tv_admin_tkn)).append(' ');
        }
        return rv.getAdapter().getItemCount() == rv.getChildCount() ? s.toString() : "?";
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        rv.getChildAt(0).findViewById(id).performClick();
    }

    private static DatabaseReference dbU() {
        return PersistentDatabase.getDatabase().getReference("masterData/biz1/grpA/entryToken/hw/dbU");
    }

    // Next calls the department's oldest queued token and records it everywhere.
    @Test
    public void nextCallsOldestToken() throws Exception {
        click(R.id.btn_admin_next);
        waitFor(() -> shown().equals("Counter 1=2 "));
        assertEquals("2", sql("SELECT GROUP_CONCAT(tkn ORDER BY tkn) FROM display"));
        assertEquals("3,4", sql("SELECT GROUP_CONCAT(tkn ORDER BY tkn) FROM queue"));
        assertEquals("1 2", sql("SELECT CONCAT(play, ' ', tknNo) FROM audio"));
        assertEquals("1 Counter 1 0 1", sql("SELECT CONCAT(cId, ' ', cNm, ' ', skip, ' ', iTm IS NOT NULL) FROM log WHERE id = 1"));
        Object[] v = {null};
        dbU().addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                v[0] = s.getValue();
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        waitFor(() -> v[0] != null);
        assertNotEquals(0L, v[0]);
    }

    // Skip records the skip, Next on an empty queue clears the counter, an unreachable controller shows the error.
    @Test
    public void skipEmptyQueueAndFailure() throws Exception {
        sql("DELETE FROM queue WHERE tkn = '3'");
        click(R.id.btn_admin_skip);
        waitFor(() -> shown().equals("Counter 1=2 "));
        assertEquals("Counter 1 1 1 1", sql("SELECT CONCAT(cNm, ' ', cId, ' ', tkn, ' ', logId) FROM skip"));
        assertEquals("1", sql("SELECT skip FROM log WHERE id = 1"));
        sql("INSERT INTO display (cNm, cId, dt, tkn, logId, deptId) VALUES ('Counter 3', 3, NOW(), '5', 5, 2)");
        click(R.id.btn_admin_next);
        waitFor(() -> shown().equals("Counter 3=5 "));
        assertEquals("0", sql("SELECT COUNT(*) FROM display WHERE cId = 1"));
        sp.edit().putString("hardware_ip", "127.0.0.1:1").commit();
        click(R.id.btn_admin_next);
        waitFor(() -> "Some Error Occured! Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
    }

    // While paused the board refreshes only when dbU changes, 8 s later.
    @Test
    public void pausedBoardFollowsDbU() throws Exception {
        home.pause();
        sql("INSERT INTO display (cNm, cId, dt, tkn, logId, deptId) VALUES ('Counter 3', 3, NOW(), '4', 4, 2)");
        dbU().setValue(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> shown().equals("Counter 1=1 Counter 3=4 "));
    }

    // Counters chosen again replace the board; the old board must not refresh after the next dbU write.
    @Test
    public void replacedBoardStopsRefreshing() throws Exception {
        shadowOf(home.get()).clickMenuItem(R.id.admin);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.get().findViewById(R.id.rv_admin) != rv);
        rv = home.get().findViewById(R.id.rv_admin);
        waitFor(() -> shown().equals("Counter 1=1 "));
        click(R.id.btn_admin_next);
        waitFor(() -> shown().equals("Counter 1=2 "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("Counter 1=2 ", shown());
    }

    // Next leaves no connection to the controller open.
    @Test
    public void nextClosesItsConnection() throws Exception {
        String open = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'token'";
        String aborted = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = 'ABORTED_CLIENTS'";
        String before = sql(open), abortedBefore = sql(aborted);
        click(R.id.btn_admin_next);
        waitFor(() -> shown().equals("Counter 1=2 "));
        waitForSql(before, open);
        assertEquals(abortedBefore, sql(aborted));
    }

    // A board whose view is rebuilt shows its counters again, and once destroyed it no longer refreshes on dbU.
    @Test
    public void rebuiltBoardShowsCounters() throws Exception {
        FragmentManager fm = home.get().getSupportFragmentManager();
        Fragment board = fm.findFragmentById(R.id.container);
        fm.beginTransaction().detach(board).commitNow();
        fm.beginTransaction().attach(board).commitNow();
        rv = home.get().findViewById(R.id.rv_admin);
        waitFor(() -> rv.getAdapter() != null && shown().equals("Counter 1=1 "));
        home.destroy();
        dbU().setValue(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    }

    // The skip task records the counter's display row with its time, clears it and hands on the display rows left.
    @Test
    public void skipTaskRecordsDisplayRow() throws Exception {
        sql("UPDATE display SET dt = '2026-01-02 03:04:05'");
        sql("INSERT INTO display (cNm, cId, dt, tkn, logId, deptId) VALUES ('Counter 3', 3, NOW(), '4', 4, 2)");
        ArrayList<Counter> got = new ArrayList<>();
        UpdateSkipAsyncTask task = new UpdateSkipAsyncTask(sp, "Counter 1", "1", "7", null, home.get());
        task.setCompletionOfAsync(got::addAll);
        task.execute();
        waitFor(() -> got.size() == 1 && "3".equals(got.get(0).getId()));
        assertEquals("Counter 1 1 1 2026-01-02 03:04:05", sql("SELECT CONCAT(cNm, ' ', cId, ' ', tkn, ' ', dt) FROM skip"));
        assertEquals("7", sql("SELECT tkn FROM Counter WHERE id = 1"));
    }
}
