/*
 * Loads every row of the dept table from a MySQL server over JDBC and maps each to a Department.
 * The host, database name and account come from the hardware_ip, hwDb, db_usernm and
 * db_userPassword preferences, which SettingsRepository.setHardwareSettings stores. The call
 * blocks until the query and cleanup finish.
 */
package tokens.versionx.tokens.Repository

import android.content.Context
import android.content.SharedPreferences

import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.Statement

import tokens.versionx.tokens.Model.Department
import tokens.versionx.tokens.Util.CommonMethods

class DepartmentsRepository {

    private var connection: Connection? = null
    var type: String? = null
    var departments: ArrayList<Department>? = null
    var loginSp: SharedPreferences? = null
    var context: Context? = null

    fun getDepartments(loginSp: SharedPreferences): ArrayList<Department> {
        // A fresh list on each call, so rows from an earlier call are never carried over.
        departments = arrayListOf<Department>()
        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance()
        } catch (e: Exception) {
            System.err.println("Cannot create connection")
        }

        var statement: Statement? = null
        var resultset: ResultSet? = null
        try {
            connection = DriverManager.getConnection(
                "jdbc:mysql://" + loginSp.getString(
                    "hardware_ip",
                    ""
                ) + "/" + loginSp.getString("hwDb", ""),
                loginSp.getString("db_usernm", ""),
                loginSp.getString("db_userPassword", "")
            )

            statement = connection!!.createStatement()
            resultset = statement.executeQuery("SELECT * FROM dept")
            while (resultset.next()) {
                val department = Department()
                department.id = resultset.getString("id")
                department.nm = resultset.getString("nm")
                department.tkn = resultset.getString("tkn")
                department.clr = CommonMethods.getHexColor(resultset.getString("rgb"))
                departments!!.add(department)
            }
        } catch (e: Exception) {
        } finally {
            // Each close has its own try, so one close that throws still lets the later ones run.
            try {
                resultset?.close()
            } catch (e: Exception) {
            }
            try {
                statement?.close()
            } catch (e: Exception) {
            }
            try {
                connection?.close()
            } catch (e: Exception) {
            }
        }
        // Empty if connecting or querying failed, and holding only the rows read so far if reading
        // a row failed.
        return departments!!
    }
}
