/*
 * Signs a device in with a code and password through Firebase Authentication, looks the code up
 * among the businesses in the Realtime Database, and reports the outcome as a Response posted on
 * LiveData. login creates responseData, which isUserRegistered posts to, and isUserRegistered
 * stores the matched bizId in preferences. updateDevice then uses that bizId to register the
 * device under the chosen group and stores grpId, groupName, devNm and the logged-in flag, keys
 * that SettingsRepository reads or rewrites. Results arrive asynchronously, so callers observe the
 * returned LiveData instead of reading a value at once.
 */
package tokens.versionx.tokens.Repository

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Calendar

import tokens.versionx.tokens.Model.Groups
import tokens.versionx.tokens.Model.Response
import tokens.versionx.tokens.Util.CommonMethods
import tokens.versionx.tokens.Util.Global
import tokens.versionx.tokens.Util.PersistentDatabase

class LoginReposiory {
    /**
     * Replaced on each login call, so an observer of an earlier call's LiveData sees no later
     * results.
     */
    var responseData: MutableLiveData<Response>? = null
    var mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    var domain = "@login.example"

    /**
     * Returns at once; the LiveData later gets status 0 if sign-in fails, otherwise whatever
     * isUserRegistered posts.
     */
    fun login(sp: SharedPreferences, email: String, pass: String): MutableLiveData<Response> {
        responseData = MutableLiveData()
        // The entered code is signed in as an e-mail address under the fixed domain
        mAuth.signInWithEmailAndPassword(email.trim() + domain, pass.trim())
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The untrimmed email is passed on; isUserRegistered trims it before querying.
                    isUserRegistered(sp, email)
                } else {
                    responseData!!.postValue(Response(0, null, "Not Registered!"))
                }
            }
        return responseData!!
    }

    /**
     * Finds businesses under biz/ whose code equals the trimmed code. If none match, it posts
     * status 0. On cancel, status 0 is posted with the error.
     */
    fun isUserRegistered(sp: SharedPreferences, email: String) {

        val firebaseDatabase: FirebaseDatabase = PersistentDatabase.getDatabase()
        val myRef: DatabaseReference = firebaseDatabase.getReference("biz/")

        // A single-value listener fires once, so later changes under biz/ post nothing more.
        myRef.orderByChild("code").equalTo(email.trim()).addListenerForSingleValueEvent(
            object :
                ValueEventListener {
                override fun onDataChange(mainSnapshot: DataSnapshot) {
                    if (mainSnapshot.exists()) {

                        // Every matching business is handled in turn, so with several matches one
                        // Response is posted per match and the bizId stored last wins.
                        for (dsp in mainSnapshot.children) {
                            val bizId = dsp.key!!
                            // Asks Firebase to keep this business's node synced locally, so later
                            // reads of it find current data.
                            myRef.child(bizId).keepSynced(true)
                            val mList = ArrayList<Groups>()

                            val grpSnaps = dsp.child("grp")
                            for (descSnapshot in grpSnaps.children) {
                                val mGroup = Groups()
                                mGroup.groupId = descSnapshot.key
                                // The string template turns a missing nm into the text null
                                // instead of failing.
                                mGroup.groupName = "${descSnapshot.child("nm").value}"
                                mList.add(mGroup)
                            }
                            // Stored before posting, so code reacting to the Response can already
                            // read bizId.
                            sp.edit().putString("bizId", dsp.key).apply()

                            // Both branches post status 1 with the same group list; only the
                            // message differs, Success for two or more groups and SUCCESS for one
                            // or none.
                            if (dsp.child("grp").childrenCount > 1) {
                                responseData!!.postValue(
                                    Response(
                                        1,
                                        mList,
                                        "Success"
                                    )
                                )
                            } else {
                                responseData!!.postValue(
                                    Response(
                                        1,
                                        mList,
                                        "SUCCESS"
                                    )
                                )

                            }
                        }
                    } else {
                        responseData!!.postValue(Response(0, null, "Invalid code!"))
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    responseData!!.postValue(Response(0, null, databaseError.toString()))
                }
            })
    }

    /**
     * Marks this device active under device/<bizId>/entryToken/<uuid> and saves the chosen group
     * locally, posting status 1 when done or status 0 with the error if the read is cancelled.
     */
    fun updateDevice(sp: SharedPreferences, grp: Groups, uuid: String): MutableLiveData<Response> {
        val responseLD: MutableLiveData<Response> = MutableLiveData()

        val myRef: DatabaseReference =
            PersistentDatabase.getDatabase().getReference("device/" + sp.getString("bizId", "")
                .toString() + "/entryToken/" + uuid)

        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val deviceMap = HashMap<String, Any>()
                deviceMap["status"] = true
                deviceMap["del"] = false
                var nm = ""

                // An existing device name is kept; a new device is named with
                // CommonMethods.getCurrentTime using the hh:mm a pattern.
                if (dataSnapshot.hasChild("nm")) {
                    nm = dataSnapshot.child("nm").value as String
                } else {
                    val timeFormat = "hh:mm a"
                    deviceMap["nm"] = CommonMethods.getCurrentTime(timeFormat)
                    nm = "${deviceMap["nm"]}"
                }
                deviceMap["ver"] = "${sp.getString(Global.VERSION_NUMBER, "")}"
                deviceMap["dt"] = Calendar.getInstance().timeInMillis
                deviceMap["force"] = true
                deviceMap["app"] = "entryToken"

                // updateChildren writes only the keys in the map, so other children of the node,
                // including an existing nm, stay as they are.
                myRef.updateChildren(deviceMap)
                myRef.child("gId").setValue(grp.groupId)
                sp.edit().putString("devNm", nm).apply()

                // These are written without waiting for the database writes above to finish.
                sp.edit().putBoolean(Global.IS_LOGGED_IN, true).apply()
                val editor = sp.edit()
                // toString stores a null groupId or groupName as the text null.
                editor.putString("grpId", grp.groupId.toString())
                editor.putString("groupName", grp.groupName.toString())
                editor.apply()
                responseLD.postValue(Response(1, null, "Success"))
            }

            override fun onCancelled(databaseError: DatabaseError) {
                responseLD.postValue(Response(0, null, databaseError.toString()))
            }
        })
        return responseLD
    }
}
