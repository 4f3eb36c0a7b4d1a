package tokens.versionx.tokens.Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tokens.versionx.tokens.Model.Counter;

/**
 * Clears the given counter's display rows and sets its `tkn` to the passed token. It returns
 * "executed", or the exception text on failure.
 */
public class UpdateSkipAsyncTask extends AsyncTask<Void, Void, String> {
    ProgressDialog progressDialog;

    private Connection connection;
    SharedPreferences loginSp;
    String counter_nm;
    String counter_Id;
    long dt;
    String token_No;
    String action;
    String vizKey;
    Context context;
    ArrayList<Counter> counterList;

    public interface OnCompletionOfAsync {
        public void getCounter(ArrayList<Counter> countersList);

    }

    OnCompletionOfAsync completionOfAsync;

    /**
     * Must be set before execute(). onPostExecute calls it on success without a null check.
     */
    public void setCompletionOfAsync(OnCompletionOfAsync completionOfAsync) {
        this.completionOfAsync = completionOfAsync;
    }

    public UpdateSkipAsyncTask(SharedPreferences loginSp, String counterName, String counterId, String token, String vizKey, Context context) {


        this.loginSp = loginSp;
        this.counter_nm = counterName;
        this.counter_Id = counterId;
        this.vizKey = vizKey;
        this.token_No = token;
        this.counterList = new ArrayList<>();
        this.context = context;
        progressDialog = new ProgressDialog(context);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
        progressDialog.setMessage("updating...");
    }

    @Override
    protected String doInBackground(Void... urls) {
        Counter displayData = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {


            try {
                Class.forName("com.mysql.jdbc.Driver").newInstance();

            } catch (Exception E) {
                System.err.println("Cannot create connection");

            }
            // Unlike TokenUpdateAsyncTask, missing preference keys fall back to fixed defaults
            // here.
            connection = DriverManager.getConnection("jdbc:mysql://" + loginSp.getString("hardware_ip", "localhost") + "/" + loginSp.getString("hwDb", "entrytoken") + "?allowMultiQueries=true", loginSp.getString("db_usernm", "testuser"), loginSp.getString("db_userPassword", "YOUR_DB_PASSWORD"));
            stmt = connection.createStatement();

            PreparedStatement displayQuery = connection.prepareStatement("SELECT * FROM display WHERE cId =?");
            displayQuery.setString(1, counter_Id);
            rs = displayQuery.executeQuery();
            // Rows with an empty `cId` are ignored. Only the last remaining row is kept in
            // displayData.
            while (rs.next()) {
                if (rs.getString("cId").isEmpty() || rs.getString("cId").equals(null)) {
                } else {
                    displayData = new Counter();
                    displayData.setId(rs.getString("cId"));
                    displayData.setNm(rs.getString("cNm"));
                    displayData.setTkn(rs.getString("tkn"));
                    displayData.setViNm(rs.getString("nm"));
                    displayData.setDt(rs.getTimestamp("dt").getTime());
                }

            }
            // A `skip` row is written only when a display row was read for this counter.
            if (displayData != null) {
                PreparedStatement skipInsert = connection.prepareStatement("INSERT INTO skip (`cNm`, `cId` , `dt`, `tkn`, `nm`) VALUES (?, ?, ?, ?, ?)");
                skipInsert.setString(1, displayData.getNm());
                skipInsert.setString(2, displayData.getId());
                skipInsert.setString(3, getDateTime(displayData.getDt()));
                skipInsert.setString(4, displayData.getTkn());
                skipInsert.setString(5, displayData.getViNm());
                skipInsert.executeUpdate();
            }
            // The counter's display rows are cleared only once the skip is recorded from them.
            PreparedStatement displayDelete = connection.prepareStatement("DELETE FROM display WHERE cId =?");
            displayDelete.setString(1, counter_Id);
            displayDelete.executeUpdate();

            stmt = connection.createStatement();


            // Sets the counter's `tkn` to the token given to the constructor.
            PreparedStatement counterUpdate = connection.prepareStatement("UPDATE Counter SET `tkn`=? WHERE `id` =?");
            counterUpdate.setString(1, token_No);
            counterUpdate.setString(2, counter_Id);
            counterUpdate.executeUpdate();

            // Reloads every display row into counterList, reflecting the delete above.
            rs = stmt.executeQuery("SELECT * FROM display");
            while (rs.next()) {

                Counter counter = new Counter();
                counter.setId(rs.getString("cId"));
                counter.setNm(rs.getString("cNm"));
                counter.setTkn(rs.getString("tkn"));
                counter.setLogId(rs.getInt("logId"));

                counterList.add(counter);

            }
        } catch (final Exception e) {

            // Toasts must run on the main thread. The returned text is the exception's toString().
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            });
            FirebaseCrashlytics.getInstance().recordException(e);
            return e.toString();
        } finally {
            // Closed separately so a null result set or failed close does not skip closing the
            // connection.
            try {
                rs.close();
            } catch (Exception e) {
            }

            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
        }


        return "executed";

    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        progressDialog.dismiss();
        Toast toast = new Toast(context);

        if (s == null) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            Toast.makeText(context, "Error!Please try again!", Toast.LENGTH_LONG).show();

        } else if (s.equals("executed")) {
            completionOfAsync.getCounter(counterList);
        }

    }

    /**
     * Uses the device's default time zone. dt 0 in a UTC zone gives "1970-01-01 00:00:00".
     */
    private String getDateTime(long dt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(dt);
        return sdf.format(date);
    }
}
