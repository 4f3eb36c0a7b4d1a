/*
 * Purges old rows from a MySQL server in the background. doInBackground connects over JDBC with
 * the host, database, user and password stored in the given preferences, then deletes rows of
 * skip, queue and display whose dt is before a cutoff timestamp. It returns "Executed" on success.
 * On failure it reports the exception to Crashlytics, shows it in a toast and returns the
 * exception text.
 */
package tokens.versionx.tokens.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static tokens.versionx.tokens.Util.Global.HARDWARE_DB;
import static tokens.versionx.tokens.Util.Global.HARDWARE_DB_PASSWORD;
import static tokens.versionx.tokens.Util.Global.HARDWARE_DB_USER;
import static tokens.versionx.tokens.Util.Global.HARDWARE_IP;

public class DeleteOldDataFromDbAsync extends AsyncTask<Void, Void, String> {
    String counter_nm ;
    String key ;
    String token_No ;
    String counter_Id ;
    long dt ;
    String Name ;
    SharedPreferences loginSp;
    private Connection connection;
    Context context;
    public DeleteOldDataFromDbAsync(SharedPreferences loginSp, Context context) {
        this.loginSp = loginSp;
        this.context=context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = "";
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            // A failed driver load is only printed; getConnection then throws and the catch below
            // handles it.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        } catch (Exception ex) {
            System.err.println("Cannot create connection");
        }
        try {
            // allowMultiQueries=true is required because each query string below holds two
            // statements separated by a semicolon.
            connection = DriverManager.getConnection(("jdbc:mysql://" + loginSp.getString(HARDWARE_IP, "")
                    + "/" + loginSp.getString(HARDWARE_DB, "") + "?allowMultiQueries=true"), loginSp.getString(HARDWARE_DB_USER, ""), loginSp.getString(HARDWARE_DB_PASSWORD, ""));
            statement  = connection.createStatement();

            // The cutoff comes from CommonMethods.getEndTimeYesterDay and is formatted in the
            // device's default time zone.
            String dateTime = getDateTime(CommonMethods.getEndTimeYesterDay().getTimeInMillis());
            // Strict less-than keeps rows whose dt equals the cutoff. The three tables are cleared
            // in order, and an exception skips the remaining deletes.
            resultSet = statement.executeQuery("SET SQL_SAFE_UPDATES = 0; DELETE FROM skip where `dt`< " + "'" + dateTime + "'");
            resultSet = statement.executeQuery("SET SQL_SAFE_UPDATES = 0; DELETE FROM queue where `dt`< " + "'" + dateTime + "'");
            resultSet = statement.executeQuery("SET SQL_SAFE_UPDATES = 0; DELETE FROM display where `dt`< " + "'" + dateTime + "'");
            result = "Executed";

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            // Toasts must be shown on the main thread, so the message is posted to a Handler on
            // the context's main looper.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();

                }
            });
            result = ex.toString();
        }
        finally {
            // Errors while closing are ignored so the computed result is still returned.
            try {
                if (connection != null && !connection.isClosed())
                    connection.close();
                if (resultSet != null && !resultSet.isClosed())
                    resultSet.close();
                if (statement != null && !statement.isClosed())
                    statement.close();

            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    /**
     * Formats an epoch-millisecond time as yyyy-MM-dd HH:mm:ss, the text form compared against dt.
     * A new formatter per call avoids sharing a SimpleDateFormat across threads.
     */
    public String getDateTime(Long timInMilliSec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timInMilliSec);
        return sdf.format(calendar.getTime());
    }


}
