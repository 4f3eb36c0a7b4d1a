/*
 * Drives HomeActivity's Admin menu item against the controller database. The screen offers
 * counters in a multi-choice dialog, stores the choice in LOGIN_SP under "Counters" as a JSON
 * array of id and nm, turns on admin mode, and filters the admin board to the chosen counters. The
 * three tests cover a normal selection, an empty Counter table, and an unreachable controller. In
 * the last case both the saved selection and the mode stay as they were.
 */
package tokens.versionx.tokens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tokens.versionx.tokens.AppTestSupport.sql;
import static tokens.versionx.tokens.AppTestSupport.waitFor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tokens.versionx.tokens.Activity.HomeActivity;

/** The Admin menu's counter selection. */
@RunWith(RobolectricTestRunner.class)
public class CountersTest {
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        sp = AppTestSupport.loggedIn();
    }

    // Ticking Counter 1 and OK saves it and the board shows only its row.
    @Test
    public void selectionSavedAndBoardFiltered() throws Exception {
        // Two display rows, one for counter 1 and one for counter 3. Once only counter 1 is
        // chosen, the board must hold just the A1 row.
        sql("INSERT INTO display (cNm, cId, dt, tkn, logId, deptId) VALUES ('Counter 1', 1, NOW(), 'A1', 1, 1), ('Counter 3', 3, NOW(), 'B1', 2, 2)");
        sp.edit().putBoolean("admin", false).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.admin);
        // The counter list is fetched in the background, so the dialog appears only later.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Select Counters", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView list = d.getListView();
        // Three entries, as the sample Counter rows loaded by the schema reset give.
        assertEquals(3, list.getAdapter().getCount());
        // Ticks the first entry, which the saved JSON below shows is the counter with id 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Matches an array holding an object whose id is "1". The save happens after a background
        // step, so the test waits instead of asserting at once.
        waitFor(() -> sp.getString("Counters", "").matches("\\[\\{.*\"id\":\"1\".*\\}\\]"));
        assertTrue(sp.getBoolean("admin", false));
        RecyclerView rv = home.findViewById(R.id.rv_admin);
        // The adapter count and the laid-out child count are both awaited. The item count can
        // update before layout adds the row the text check reads.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        assertEquals("A1", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_admin_tkn)).getText().toString());
    }

    // With no counters in the table the saved selection is cleared.
    @Test
    public void noCountersClearsSelection() throws Exception {
        // Empties the table the dialog reads its choices from.
        sql("DELETE FROM Counter");
        sp.edit().putString("Counters", "[{\"id\":\"1\",\"nm\":\"Counter 1\"}]").putBoolean("admin", false).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.admin);
        // With nothing to choose, the stored selection becomes "[]" and admin mode is still
        // switched on.
        waitFor(() -> "[]".equals(sp.getString("Counters", "")));
        assertTrue(sp.getBoolean("admin", false));
    }

    // An unreachable controller shows the error and keeps the saved selection and mode.
    @Test
    public void unreachableControllerKeepsSelection() throws Exception {
        String saved = "[{\"id\":\"1\",\"nm\":\"Counter 1\"}]";
        // A loopback port with no listener, so the controller connection fails and the error path
        // runs.
        sp.edit().putString("Counters", saved).putString("hardware_ip", "127.0.0.1:1").putBoolean("admin", false).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.admin);
        waitFor(() -> "Some Error Occured! Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved, sp.getString("Counters", ""));
        // The default is true, so a pass proves false is stored rather than the key being missing.
        assertFalse(sp.getBoolean("admin", true));
    }
}
