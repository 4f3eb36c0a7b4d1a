/*
 * Copies settings from the Firebase Realtime Database into the login preferences, one single read
 * per method, keyed by the bizId and grpId that LoginReposiory stores. setHardwareSettings fills
 * in the MySQL address, database name and account that DepartmentsRepository connects with,
 * setBusinessSettings stores the company and group names, and setDeviceSettings stores the device
 * name. The methods return before the data arrives and report nothing back, so results show up
 * only in the preferences once the reads complete.
 */
package tokens.versionx.tokens.Repository

import android.content.SharedPreferences

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import tokens.versionx.tokens.Util.Global
import tokens.versionx.tokens.Util.PersistentDatabase

class SettingsRepository() {

    /**
     * With bizId b1 and grpId g2 the node read is masterData/b1/g2/entryToken/hw.
     */
    fun setHardwareSettings(loginSp: SharedPreferences) {
        val myRef: DatabaseReference =
            PersistentDatabase.getDatabase().getReference("masterData/" + loginSp.getString("bizId", "")
                .toString() + "/" + loginSp.getString("grpId", "").toString())
                .child("entryToken")
                .child("hw")
        // Asks Firebase to keep this node synced locally, so this read and later ones find current
        // data.
        myRef.keepSynced(true)
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dsp: DataSnapshot) {
                try {
                    // A missing st counts as false and clears the hardware flag.
                    if (dsp.exists() && dsp.child("st").value == true && dsp.hasChild("ip")) {
                        loginSp.edit().putBoolean("hardware", true).apply()
                        // A stored hardware IP is kept; only an empty one is filled in
                        if (loginSp.getString("hardware_ip", "")!!.isEmpty()) {
                            loginSp.edit().putString("hardware_ip", dsp.child("ip").getValue(String::class.java))
                                .apply()
                        }
                        // u, p and dbNm are each copied only when present and then always
                        // overwrite; an absent one leaves the value stored earlier in place.
                        if (dsp.hasChild("u")) {
                            loginSp.edit().putString("db_usernm", dsp.child("u").getValue(String::class.java))
                                .apply()
                        }
                        if (dsp.hasChild("p")) {
                            loginSp.edit().putString(
                                "db_userPassword",
                                dsp.child("p").getValue(String::class.java)
                            ).apply()
                        }
                        if (dsp.hasChild("dbNm")) {
                            loginSp.edit()
                                .putString("hwDb", dsp.child("dbNm").getValue(String::class.java))
                                .apply()
                        }
                    } else {
                        // Only the flag is cleared; hardware_ip and the account keys stay stored.
                        loginSp.edit().putBoolean("hardware", false).apply()
                    }
                } catch (e: Exception) {
                }
            }

            // A cancelled read leaves every preference unchanged.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Reads biz/<bizId> and stores its nm as the company name and the nm of group grpId as
     * groupName.
     */
    fun setBusinessSettings(loginSp: SharedPreferences) {
        val bizRef: DatabaseReference =
            PersistentDatabase.getDatabase().getReference("biz/" + loginSp.getString("bizId", ""))
        bizRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dsp: DataSnapshot) {
                try {
                    loginSp.edit().putString(Global.BIZ_COMPANY_NAME, dsp.child("nm").getValue(String::class.java))
                        .apply()
                    val grp = dsp.child("grp")
                    val groupName: String? =
                        grp.child(loginSp.getString("grpId", "")!!).child("nm")
                            .getValue(String::class.java)
                    // A missing group or nm gives null, and putString with null removes groupName
                    // from the preferences.
                    loginSp.edit().putString("groupName", groupName).apply()
                } catch (e: Exception) {
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }


    /**
     * Reads device/<bizId>/entryToken/<uuid>, the same node updateDevice writes, and copies its nm
     * into devNm.
     */
    fun setDeviceSettings(loginSp: SharedPreferences) {
        val myRef = PersistentDatabase.getDatabase().getReference(
            "device/" + loginSp.getString("bizId", "")
                .toString() + "/entryToken/" + loginSp.getString("uuid", "").toString()
        )
        myRef.keepSynced(true)
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val nm =
                    dataSnapshot.child("nm").getValue(String::class.java)
                // A missing nm gives null, which removes devNm from the preferences.
                loginSp.edit().putString("devNm", nm).apply()
            }

            // A cancelled read leaves devNm unchanged.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }
}
