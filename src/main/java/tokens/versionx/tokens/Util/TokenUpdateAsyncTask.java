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

import tokens.versionx.tokens.Model.Department;
import tokens.versionx.tokens.interfaces.OnCompleteOfAsyncTask;

/**
 * Runs on a background thread to issue the next token for one department. It reads `settings` and
 * `dept`, writes a `log` row, then a `display` or `queue` row, and stores the new number back. It
 * returns the refreshed department list, or null on any failure.
 */
public class TokenUpdateAsyncTask extends AsyncTask<Void, Void,ArrayList<Department>> {
    ProgressDialog progressDialog;

    private Connection connection;

    SharedPreferences loginSp;


    String Name;
    long dt;
    String depatment_nm;
    String department_Id;
    String counterNm;
    boolean skip;
    String action;
    String token_No = "",old_tkn;
    int sqnType = 1, counterId = 0;
    Context context;
    Department selectedDepartment;

    OnCompleteOfAsyncTask completionOfAsync;


    /**
     * Must be set before execute(). onPostExecute calls it on success without a null check.
     */
    public void setCompletionOfAsync(OnCompleteOfAsyncTask completionOfAsync) {
        this.completionOfAsync = completionOfAsync;
    }

    ArrayList<Department> departmentList;

    public TokenUpdateAsyncTask(SharedPreferences loginSp, Department department, Context context) {

        this.loginSp = loginSp;
        this.depatment_nm = department.getNm();
        this.department_Id = department.getId();
        // The timestamp is taken when the task is built, not when it runs. The log, display and
        // queue rows all share it.
        this.dt=System.currentTimeMillis();

        this.Name = "";
        this.selectedDepartment = department;
        this.context = context;
        progressDialog = new ProgressDialog(context);
        departmentList = new ArrayList<>();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
        progressDialog.setMessage("updating...");
    }

    @Override
    protected ArrayList<Department> doInBackground(Void... urls) {
        Statement stmt = null;
        ResultSet rs = null, rs1 = null, rs2 = null, rs3, generatedKeys;
        try {


            try {
                Class.forName("com.mysql.jdbc.Driver").newInstance();

            } catch (Exception E) {
                System.err.println("Cannot create connection");

            }
            connection = DriverManager.getConnection("jdbc:mysql://" + loginSp.getString("hardware_ip", "") + "/" + loginSp.getString("hwDb", "") + "?allowMultiQueries=true", loginSp.getString("db_usernm", ""), loginSp.getString("db_userPassword", ""));
            stmt = connection.createStatement();

            // With `sqn` 1, the token is the stored `sqnNo` plus one, e.g. "41" gives "42". If
            // several rows match, the last row decides sqnType. With no row, sqnType stays 1 and
            // token_No stays empty. A non-numeric `sqnNo` throws and ends the task with null.
            PreparedStatement settingsQuery = connection.prepareStatement("SELECT * FROM settings WHERE `gId`=?");
            settingsQuery.setString(1, loginSp.getString("grpId", ""));
            rs = settingsQuery.executeQuery();
            while (rs.next()) {
                if (rs.getInt("sqn") == 1) {
                    token_No = String.valueOf((Integer.parseInt(rs.getString("sqnNo")) + 1));
                }
                sqnType = rs.getInt("sqn");
            }

            // Every department goes into the returned list. Only the selected one gets the new
            // token; the others keep their stored `tkn`.
            rs = stmt.executeQuery("SELECT * FROM dept");
            while (rs.next()) {

                Department departmentobj = new Department();
                departmentobj.setId(rs.getString("id"));
                departmentobj.setNm(rs.getString("nm"));
                if (rs.getString("id").equals(department_Id)) {
                    // With `sqn` 2, each department counts on its own from its `tkn` column.
                    // Otherwise the group-wide number from `settings` is used.
                    if (sqnType == 2) {
                        departmentobj.setTkn(String.valueOf((Integer.parseInt(rs.getString("tkn")) + 1)));
                        token_No = String.valueOf((Integer.parseInt(rs.getString("tkn")) + 1));
                    } else
                        departmentobj.setTkn(token_No);

                    selectedDepartment.setTkn(token_No);

                } else {
                    departmentobj.setTkn(rs.getString("tkn"));
                }
                departmentobj.setClr(CommonMethods.getHexColor(rs.getString("rgb")));
                // The selected department's numbering restarts at 1 when the last update was on
                // another day
                if(rs.getString("id").equals(department_Id) && loginSp.getLong(Global.LAST_TOKEN_UPDATE_DT,CommonMethods.getTodaysDate())!=CommonMethods.getTodaysDate())
                {
                    token_No="1";
                    departmentobj.setTkn("1");
                    selectedDepartment.setTkn(token_No);
                }
                departmentList.add(departmentobj);
            }
            PreparedStatement deptCounterQuery = connection.prepareStatement("SELECT * FROM dept_counter WHERE deptId =?");
            deptCounterQuery.setString(1, department_Id);
            rs3 = deptCounterQuery.executeQuery();
            ArrayList<Integer> counterIds = new ArrayList<>();
            while (rs3.next()) {
                counterIds.add(rs3.getInt("cId"));

            }
            boolean freeCounterFound = false;

            // Pick the first counter of the department that has nothing on display
            for (int id : counterIds) {
                rs2 = stmt.executeQuery("SELECT COUNT(*) c FROM display WHERE cId ='" + id + "'");
                if (rs2.next()) {
                    if (rs2.getInt("c") == 0) {
                        counterId = id;
                        freeCounterFound = true;
                        break;
                    }
                }
            }


            // The log row is written whether or not a free counter was found, so cId may be 0.
            PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO log (`deptNm`, `nm` , `dt`, `tkn`,`deptId`,`cId`) VALUES(?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            preparedStatement.setString(1, depatment_nm);
            preparedStatement.setString(2, Name);
            preparedStatement.setString(3,getDateTime(dt));
            preparedStatement.setString(4, token_No);
            preparedStatement.setInt(5, Integer.parseInt(department_Id));
            preparedStatement.setInt(6, counterId);

            preparedStatement.executeUpdate();


            generatedKeys = preparedStatement.getGeneratedKeys();

            // Stays 0 when the driver returns no generated key.
            int logId = 0;

            if (generatedKeys.next() && generatedKeys != null) {
                logId = generatedKeys.getInt(1);
            }
            // If no Counter row matches, counterNm keeps its earlier value, which is null on the
            // first run.
            rs1 = stmt.executeQuery("SELECT * FROM Counter WHERE `id` =" + counterId);
            if (rs1.next()) {
                counterNm = rs1.getString("nm");
            }
            // A free counter shows the token at once. Otherwise it goes to the queue.
            if (freeCounterFound) {
                PreparedStatement displayInsert = connection.prepareStatement("INSERT INTO display (`cNm`, `cId` , `dt`, `tkn`, `nm`,`logId`,`deptId`) VALUES (?, ?, ?, ?, ?, ?, ?)");
                displayInsert.setString(1, counterNm);
                displayInsert.setString(2, String.valueOf(counterId));
                displayInsert.setString(3, getDateTime(dt));
                displayInsert.setString(4, token_No);
                displayInsert.setString(5, Name);
                displayInsert.setInt(6, logId);
                displayInsert.setInt(7, Integer.parseInt(department_Id));
                displayInsert.executeUpdate();

            } else {
                // Any existing display or queue row for this logId is updated by `tkn`. Only when
                // both are empty is a new queue row inserted.
                rs2 = stmt.executeQuery("SELECT COUNT(*) c FROM display WHERE `logId` ='" + logId + "'");
                if (rs2.next()) {
                    if (rs2.getInt("c") == 0) {
                        rs2 = stmt.executeQuery("SELECT COUNT(*) c FROM queue WHERE `logId` ='" + logId + "'");
                        if (rs2.next()) {
                            if (rs2.getInt("c") == 0) {

                                PreparedStatement queueInsert = connection.prepareStatement("INSERT INTO queue ( `deptNm` , `deptId`, `dt`, `tkn`, `nm`,`logId`) VALUES (?, ?, ?, ?, ?, ?)");
                                queueInsert.setString(1, depatment_nm);
                                queueInsert.setString(2, department_Id);
                                queueInsert.setString(3, getDateTime(dt));
                                queueInsert.setString(4, token_No);
                                queueInsert.setString(5, Name);
                                queueInsert.setInt(6, logId);
                                queueInsert.executeUpdate();

                            } else {

                                // MySQL safe-update mode can reject an UPDATE whose WHERE does not
                                // use a key column. Turning it off lets the match on `tkn` run.
                                stmt.execute("SET SQL_SAFE_UPDATES = 0");
                                PreparedStatement queueUpdate = connection.prepareStatement("UPDATE queue SET `deptNm`=? ,  `deptId`=? , `nm`=? WHERE `tkn` =?");
                                queueUpdate.setString(1, depatment_nm);
                                queueUpdate.setString(2, department_Id);
                                queueUpdate.setString(3, Name);
                                queueUpdate.setString(4, token_No);
                                queueUpdate.executeUpdate();


                            }

                        }
                    } else {

                        stmt.execute("SET SQL_SAFE_UPDATES = 0");
                        PreparedStatement displayUpdate = connection.prepareStatement("UPDATE display SET `deptNm`=? ,  `deptId`=? , `nm`=? WHERE `tkn` =?");
                        displayUpdate.setString(1, depatment_nm);
                        displayUpdate.setString(2, department_Id);
                        displayUpdate.setString(3, Name);
                        displayUpdate.setString(4, token_No);
                        displayUpdate.executeUpdate();
                    }
                }

            }

            // Writes the new number back to the source it was read from, so the next task
            // continues from it.
            if (sqnType == 2) {
                PreparedStatement counterUpdate = connection.prepareStatement("UPDATE dept SET `tkn`=? WHERE `id` =?");
                counterUpdate.setString(1, token_No);
                counterUpdate.setString(2, department_Id);
                counterUpdate.executeUpdate();
            } else {
                PreparedStatement settingsUpdate = connection.prepareStatement("UPDATE settings SET `sqnNo`=? WHERE `gId` =?");
                settingsUpdate.setString(1, token_No);
                settingsUpdate.setString(2, loginSp.getString("grpId", ""));
                settingsUpdate.executeUpdate();
            }
            loginSp.edit().putLong(Global.LAST_TOKEN_UPDATE_DT, CommonMethods.getTodaysDate()).apply();



        } catch (final Exception e) {
            // Any failure, including number parsing, lands here. The toast is posted to the main
            // looper because this method is not on the UI thread. Returning null makes
            // onPostExecute show the error.
            FirebaseCrashlytics.getInstance().recordException(e);

            System.out.println("exception is " + e.toString());
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            });
            return null;

        } finally {
            // Each close has its own try. A result set may still be null after an early failure,
            // and one failed close must not skip the rest.
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                rs1.close();
            } catch (Exception e) {
            }
            try {
                rs2.close();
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


        return departmentList;


    }

    @Override
    protected void onPostExecute(ArrayList<Department> departmentList) {
        super.onPostExecute(departmentList);
        progressDialog.dismiss();
        // Null means doInBackground failed. Otherwise the caller gets the list, true, and the
        // department with its new token.
        if (departmentList == null) {
            Toast toast = Toast.makeText(context, "Error!Please try again!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if(departmentList != null){
            completionOfAsync.refreshDepartemnts(departmentList,true,selectedDepartment);
        }
        else
            Toast.makeText(context, "Error!Please try again!", Toast.LENGTH_LONG).show();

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
