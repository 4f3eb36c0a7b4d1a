/*
 * Reads and rotates counter and token rows in a MySQL database reached over JDBC, with host,
 * database, user and password taken from SharedPreferences. Each public method loads the driver,
 * opens its own connection and closes its result set, statement and connection in a finally block.
 * getCounters and getDiaplayCounters read the Counter or display table into the shared
 * counterList. updateCounters moves the oldest queued token of the selected counter's department
 * into display, can first copy the current display row into skip, stamps the log row, rereads
 * display and writes a timestamp to a remote reference. token_No must be set before updateCounters
 * runs with skip true.
 */
package tokens.versionx.tokens.Repository

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import tokens.versionx.tokens.Model.Counter
import tokens.versionx.tokens.Model.Response
import tokens.versionx.tokens.Util.PersistentDatabase

class CountersRepository {

    /**
     * getCounters and getDiaplayCounters replace this with a fresh list on each call, so rows from
     * an earlier call are dropped; updateCounters fills its own local list instead.
     */
    var counterList: ArrayList<Counter>? = null
    /**
     * getCounters recreates this on every call, so observers of an earlier instance get no later
     * values; it is filled with postValue, which is allowed from a background thread.
     */
    var counterData: MutableLiveData<ArrayList<Counter>>? = null
    /**
     * Token counted in the skip table when updateCounters runs with skip true; assign it before
     * that call.
     */
    var token_No: String? = null
    var context: Context? = null
    var Name: String? = null
    var type: String? = null
    var counter_nm: String? = null
    var counter_Id: String? = null
    var dt: Long = 0

    /**
     * These JDBC calls block, so they must run off the main thread. On Android, network I/O on the
     * main thread throws. A failed read gives null, so it is not taken for an empty table.
     */
    fun getCounters(loginSp: SharedPreferences): ArrayList<Counter>? {


        var counterData: Counter
        counterList = arrayListOf()

        this.counterData = MutableLiveData<ArrayList<Counter>>()

        // Loading the driver class registers it with DriverManager; a failure is only printed, and
        // the connection attempt below then throws into the catch.
        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance()

        } catch (e: Exception) {
            System.err.println("Cannot create connection")
        }

        var con: Connection? = null
        var stmt: Statement? = null
        var rset: ResultSet? = null

        try {
            con = DriverManager.getConnection("jdbc:mysql://" + loginSp.getString("hardware_ip", "") + "/" + loginSp.getString("hwDb", ""),
                    loginSp.getString("db_usernm", ""), loginSp.getString("db_userPassword", ""))
            stmt = con!!.createStatement()
            rset = stmt.executeQuery("SELECT * FROM Counter")

            while (rset.next()) {
                counterData = Counter()
                counterData.id = rset.getString("id")
                counterData.nm = rset.getString("nm")
                counterData.tkn = rset.getString("tkn")
                counterList!!.add(counterData)
            }
            // The list posted to observers is the same object that this method returns.
            this.counterData!!.postValue(counterList)
        } catch (ex: Exception) {
            // The finally block below still closes whatever was opened before the failure.
            return null
        } finally {
            if (rset != null && !rset.isClosed)
                rset.close()

            if (stmt != null && !stmt.isClosed)
                stmt.close()

            if (con != null && !con.isClosed)
                con.close()
        }
        return counterList!!

    }

    /**
     * Reads every display row and returns status 1 with the list and "Success", or status 0 with a
     * null payload and the exception text.
     */
    fun getDiaplayCounters(loginSp: SharedPreferences): Response {

        var counterData: Counter
        counterList = arrayListOf()
        var msg: String

        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance()

        } catch (e: Exception) {
            System.err.println("Cannot create connection")
        }

        var con: Connection? = null
        var stmt: Statement? = null
        var rset: ResultSet? = null

        try {

            con = DriverManager.getConnection("jdbc:mysql://" + loginSp.getString("hardware_ip", "") + "/" + loginSp.getString("hwDb", ""),
                    loginSp.getString("db_usernm", ""), loginSp.getString("db_userPassword", ""))
            stmt = con!!.createStatement()
            rset = stmt.executeQuery("SELECT * FROM display")

            while (rset.next()) {
                counterData = Counter()
                // In display, cId and cNm fill id and nm, while the nm column goes into viNm.
                counterData.id = rset.getString("cId")
                counterData.nm = rset.getString("cNm")
                counterData.tkn = rset.getString("tkn")
                counterData.viNm = rset.getString("nm")
                counterData.logId = rset.getInt("logId")
                counterData.deptId = rset.getInt("deptId")
                    counterList!!.add(counterData)
            }
            // Success is set only after the loop ends, so a read that fails partway never reaches
            // the status 1 return.
            msg = "Success"
        } catch (ex: Exception) {
            msg = ex.toString()
            return Response(0, null, msg)

        } finally {
            if (rset != null && !rset.isClosed)
                rset.close()

            if (stmt != null && !stmt.isClosed)
                stmt.close()

            if (con != null && !con.isClosed)
                con.close()
        }

        return Response(1, counterList, msg)
    }

    /**
     * Returns status 1 with the reread display rows, or status 0 with "Failed" on any exception.
     * No transaction is opened, so under JDBC's default auto-commit the steps done before a
     * failure stay applied.
     */
    fun updateCounters(sp: SharedPreferences, selectedCounter: Counter,skip:Boolean): Response {

        var counterData: Counter
        var response: Response
        val counterList = arrayListOf<Counter>()
        var displayData: Counter? = null
        var queueData: Counter? = null

        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance()

        } catch (e: Exception) {
            System.err.println("Cannot create connection")
        }
        var con: Connection? = null
        var stmt: Statement? = null
        var skipRset: ResultSet? = null
        var rset: ResultSet? = null

        try {
            // allowMultiQueries=true lets one statement carry the SET SQL_SAFE_UPDATES prefix
            // together with the UPDATE used below.
            con = DriverManager.getConnection("jdbc:mysql://"+sp.getString("hardware_ip", "localhost")+"/"+sp.getString("hwDb", "token")+"?allowMultiQueries=true",sp.getString("db_usernm", "testuser"),sp.getString("db_userPassword", "YOUR_DB_PASSWORD"))
            stmt = con!!.createStatement()

            // With skip set, the counter's current display row is saved into skip before it is
            // deleted below.
            if (skip){
                val displayStmt = prepare(con, "SELECT * FROM display WHERE cId = ?", selectedCounter.id)
                rset = displayStmt.executeQuery()
                // If several display rows match, the last one read is kept.
                while (rset.next()) {
                    if (rset.getString("cId").isNotEmpty() && rset.getString("cId")!=null) {
                        displayData = Counter()
                        displayData.id = rset.getString("cId")
                        displayData.nm = rset.getString("cNm")
                        displayData.tkn = rset.getString("tkn")
                        displayData.viNm = rset.getString("nm")
                        displayData.logId = rset.getInt("logId")
                        displayData.dtStr = rset.getString("dt")
                        displayData.deptId = rset.getInt("deptId")
                    }
                }
                displayStmt.close()
                // A count of 0 inserts a copy of the display row; otherwise the existing skip row
                // for the token gets the new counter and name.
                val skipStmt = prepare(con, "SELECT COUNT(*) c FROM skip WHERE tkn = ?", token_No)
                skipRset = skipStmt.executeQuery()
                if (skipRset.next()) {
                    if (skipRset.getInt("c")==0) {
                        if (displayData!=null) {
                            execute(con, "INSERT INTO skip (`cNm`, `cId` , `dt`, `tkn`, `nm`,`logId`,`deptId`) VALUES (?, ?, ?, ?, ?, ?, ?)", displayData.nm, displayData.id, displayData.dtStr, displayData.tkn, displayData.viNm, displayData.logId, displayData.deptId)
                        }
                    } else {
                        execute(con, "SET SQL_SAFE_UPDATES = 0; UPDATE skip SET `cNm`=? ,  `cId`=? , `nm`=? WHERE `tkn` =?", displayData!!.nm, displayData.id, displayData.viNm, displayData.tkn)
                    }
                }
                skipStmt.close()
            }

            // This frees the counter's display slot whether or not a queued token follows.
            execute(con, "DELETE FROM display WHERE cId = ?", selectedCounter.id)
            // Picks the department's oldest queued token: for rows with dt 09:00 and 09:05, the
            // 09:00 row is chosen.
            rset = stmt.executeQuery("SELECT * FROM queue WHERE deptId ='" + selectedCounter.deptId + "' order by dt asc limit 1")

            while (rset.next()) {
                queueData = Counter()
                queueData.deptId = rset.getInt("deptId")
                queueData.tkn = rset.getString("tkn")
                queueData.viNm = rset.getString("nm")
                queueData.dtStr = rset.getString("dt")
                queueData.logId = rset.getInt("logId")
            }
            // With an empty queue the counter is left with no display row.
            if (queueData != null) {
                // The counter name, id and department come from selectedCounter, and the token,
                // visitor name, time and log id come from the queue row.
                execute(con, "INSERT INTO display (`cNm`, `cId` , `dt`, `tkn`, `nm`,`logId`,`deptId`) VALUES (?, ?, ?, ?, ?, ?, ?)", selectedCounter.nm, selectedCounter.id, queueData.dtStr, queueData.tkn, queueData.viNm, queueData.logId, selectedCounter.deptId)
                // Removing the token from the queue keeps it from being picked again.
                execute(con, "DELETE FROM queue WHERE `tkn` = ?", queueData.tkn)
                // With no WHERE clause, every audio row gets play=1 and the new token.
                execute(con, "SET SQL_SAFE_UPDATES = 0; UPDATE audio SET `play`=1, `tknNo`=?", queueData.tkn)
            }
            // Stamps the log row identified by selectedCounter.logId with the current time, the
            // counter and a skip flag of 1 or 0.
            execute(con, "UPDATE log SET `iTm`=? , `cNm`=? , `cId`=? , `skip`="+(if (skip) 1 else 0)+" WHERE `id` =" + selectedCounter.logId, getDateTime(System.currentTimeMillis()), selectedCounter.nm, selectedCounter.id)
            // Rereads display so the caller sees the state after the change; viNm and dtStr are
            // not filled here.
            rset = stmt.executeQuery("SELECT * FROM display")
            while (rset.next()) {
                counterData = Counter()
                counterData.id = rset.getString("cId")
                counterData.nm = rset.getString("cNm")
                counterData.tkn = rset.getString("tkn")
                counterData.logId = rset.getInt("logId")
                counterData.deptId = rset.getInt("deptId")
                counterList.add(counterData)
            }
            println("counter list size "+counterList.size)
            response = Response(1, counterList, "Success")



            // Writes the current milliseconds at masterData/bizId/grpId/entryToken/hw/dbU after
            // the database work, so listeners can tell the data changed; a failure here also
            // returns "Failed".
            val db = PersistentDatabase.getDatabase().getReference("masterData").child(sp.getString("bizId", "")!!).child(sp.getString("grpId", "")!!).child("entryToken").child("hw").child("dbU")
        db.setValue(System.currentTimeMillis())


            return response

        } catch (ex: Exception) {
            println("counter exception "+counterList.size)
            response = Response(0, null, "Failed")
            return response

        } finally {
            // Only the last result set held in rset is closed here. Earlier ones from stmt closed
            // when it ran its next query, and the display lookup's closed with displayStmt.
            if (rset != null && !rset.isClosed)
                rset.close()

            if (stmt != null && !stmt.isClosed)
                stmt.close()

            if (skipRset != null && !skipRset.isClosed)
                skipRset.close()

            if (con != null && !con.isClosed)
                con.close()

            println("counter 5 here")

        }
    }

    // Binds the values as parameters so that names and tokens cannot change the SQL text.
    private fun prepare(con: Connection, sql: String, vararg params: Any?): PreparedStatement {
        // Parameters are bound 1-based, in the order given.
        val ps = con.prepareStatement(sql)
        params.forEachIndexed { index, param -> ps.setObject(index + 1, param) }
        return ps
    }

    /**
     * The statement is closed even when execution throws, and the exception passes on to the
     * caller's catch.
     */
    private fun execute(con: Connection, sql: String, vararg params: Any?) {
        val ps = prepare(con, sql, *params)
        try {
            ps.execute()
        } finally {
            ps.close()
        }
    }

    /**
     * Gives text in the form yyyy-MM-dd HH:mm:ss, in the device's default time zone.
     */
    private fun getDateTime(dt: Long): String {
        val netDate = Date(dt)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(netDate)
    }

}
