package tokens.versionx.tokens;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import tokens.versionx.tokens.Util.PersistentDatabase;

/** Shared set-up: the controller database (MariaDB) and the stand-ins back to their samples. */
public final class AppTestSupport {
    /** The controller's address; another MariaDB may be named with -Dcontroller.host=host:port. */
    public static final String HOST = System.getProperty("controller.host", "127.0.0.1");

    private AppTestSupport() {
    }

    public static void reset() throws Exception {
        try (Connection c = db(); Statement s = c.createStatement()) {
            s.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql"))));
        }
        clear(FirebaseAuth.class, "instance");
        clear(FirebaseDatabase.class, "instance");
        clear(PersistentDatabase.class, "mDatabase");
    }

    public static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + "/token?allowMultiQueries=true", "token", "token");
    }

    /** Runs one statement with parameters; a SELECT gives its first column of the first row. */
    public static String sql(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (!ps.execute()) {
                return null;
            }
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Waits until the query gives the expected value. */
    public static void waitForSql(String expected, String query, Object... params) throws InterruptedException {
        waitFor(() -> {
            try {
                return java.util.Objects.equals(expected, sql(query, params));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** LOGIN_SP as a login to group grpA of business biz1 leaves it, with the controller copied in. */
    public static SharedPreferences loggedIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("demo@login.example", "demo123");
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE);
        sp.edit().clear().putString("bizId", "biz1").putString("grpId", "grpA").putString("devNm", "Desk")
                .putString("uuid", "dev1").putBoolean("IsLoggedIn", true).putString("hardware_ip", HOST)
                .putString("hwDb", "token").putString("db_usernm", "token").putString("db_userPassword", "token")
                .commit();
        return sp;
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not met in 15 s");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
