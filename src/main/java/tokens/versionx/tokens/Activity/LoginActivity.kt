/*
 * Runs a sign-in screen. After checking that Google Play services are available, it checks that
 * both text fields are filled in, tests the network, shows a progress dialog and asks a
 * LoginViewModel for the user's groups. With one group it goes straight to a device update. With
 * several, a chooser that cannot be cancelled first saves the chosen group in the "LOGIN_SP"
 * preferences. Both view-model results are LiveData whose observers ignore status -1, then remove
 * themselves and close the shared progress dialog.
 */
package tokens.versionx.tokens.Activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import tokens.versionx.tokens.Model.Groups
import tokens.versionx.tokens.R
import tokens.versionx.tokens.Repository.LoginReposiory
import tokens.versionx.tokens.Util.CommonMethods
import tokens.versionx.tokens.Util.Global
import tokens.versionx.tokens.ViewModel.LoginFactory
import tokens.versionx.tokens.ViewModel.LoginViewModel

class LoginActivity : AppCompatActivity(),View.OnClickListener {

    var btn_verify:Button?=null
    var ed_email:EditText?=null
    var ed_pass:EditText?=null
    var dialog:ProgressDialog?=null
    var sp: SharedPreferences? = null
    /**
     * Request code handed to the resolvable-error dialog in checkPlayServices.
     */
    var PLAY_SERVICES_RESOLUTION_REQUEST = 111


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        initGUI()
        setListners()
        checkPlayServices()

    }

    fun initGUI(){

        btn_verify = findViewById<View>(R.id.btn_verification_verify) as Button
        ed_email = findViewById<View>(R.id.ed_verificationEmail) as EditText
        ed_pass=findViewById<View>(R.id.ed_verificationPass) as EditText
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)        // Pan the window so the focused field stays above the keyboard
        // sp is used by both LoginFactory instances and by the group chooser, so initGUI must run
        // before any click.
        sp=getSharedPreferences("LOGIN_SP",Context.MODE_PRIVATE)
    }

    fun setListners(){

        btn_verify!!.setOnClickListener(this)
    }

    /**
     * A resolvable error shows Google's fix-up dialog and keeps the screen open; any other failure
     * shows a toast and finishes. onCreate ignores the returned flag.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show()
            }
            else
            {
                Toast.makeText(this,"Google Play Service issue!",Toast.LENGTH_LONG).show()
                finish()
            }
            return false
        }
        return true
    }

    override fun onClick(v: View) {
        when(v.id) {
           R.id.btn_verification_verify -> {
               // The trim predicate drops leading and trailing characters at or below a space, so
               // "   " counts as blank. Email is checked first, so if both fields are blank only
               // the email hint turns red.
               if(ed_email!!.text.toString().trim { it <= ' ' } == ""){
                   Toast.makeText(applicationContext,"can't be blank!",Toast.LENGTH_SHORT).show()
                   ed_email!!.setHintTextColor(Color.RED)
                   return
               }
               else if(ed_pass!!.text.toString().trim { it <= ' ' } == ""){
                   Toast.makeText(applicationContext,"can't be blank!",Toast.LENGTH_SHORT).show()
                   ed_pass!!.setHintTextColor(Color.RED)
                   // Resets the email hint colour that an earlier blank-email click may have
                   // turned red.
                   ed_email!!.setHintTextColor(Color.parseColor("#000000"))
                   return
               }
               else{
                   ed_email!!.setHintTextColor(Color.parseColor("#000000"))
                   ed_pass!!.setHintTextColor(Color.parseColor("#000000"))
               }
               if(CommonMethods.isInternetWorking(this)){
                   // A new dialog is made on each attempt; the observers dismiss whichever one the
                   // field holds at that time.
                   dialog= ProgressDialog(this)
                   dialog!!.show()
                   dialog!!.setMessage("Verifying...")
                   // The raw field text is sent; the trimming above was only used for the blank
                   // check.
                   login(ed_email!!.text.toString(),ed_pass!!.text.toString())
               }
               else{
                   Toast.makeText(this,Global.NO_INTERNET_MSG,Toast.LENGTH_SHORT).show()
               }
           }
        }
    }

    fun login(email:String,pass:String){

        val factory = LoginFactory(sp!!,LoginReposiory())
        // ViewModelProvider returns the same LoginViewModel for this activity on later calls, so
        // the factory only takes effect on the first call.
        val viewModel = ViewModelProvider(this, factory).get(LoginViewModel::class.java)
        var model= viewModel.login(email,pass)

        model.observe(this, Observer {
            // Status -1 is skipped without removing the observer, so the dialog stays up until a
            // later value arrives.
            if(it.status==-1)
                return@Observer
            dialog!!.dismiss()

            //removing observer for model
            model.removeObservers(this)

            if(it.status==1) {
                // With exactly one group there is no chooser. With two groups the chooser lists
                // both names. An empty list also opens the chooser, with no items in it.
                val list=it.response as  ArrayList<Groups>
                if(list.size==1){
                    updateDeviceDetails(list.get(0))
                }
                else{
                    openDialogForGroupSelection(list)
                }
            }
            else
                Toast.makeText(this,it.msg,Toast.LENGTH_SHORT).show()
        })

    }

    fun updateDeviceDetails(group:Groups){
        val factory = LoginFactory(sp!!,LoginReposiory())
        val viewModel = ViewModelProvider(this, factory).get(LoginViewModel::class.java)
        // getUUID saves the ANDROID_ID under "uuid" before it is sent with the group.
        var model= viewModel.updateDevice(group, getUUID())

        model.observe(this, Observer {
            if(it.status==-1)
                return@Observer
            //removing observer for model
            model.removeObservers(this)
            // The login observer has already dismissed this dialog before calling here, so the
            // update runs with no progress dialog visible.
            dialog!!.dismiss()

            if(it.status==1) {
               val intent = Intent(applicationContext,HomeActivity::class.java)
                // Together with finish, these flags make HomeActivity the only activity in a fresh
                // task, so Back does not return to the login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                finish()
                startActivity(intent)
            }
            else
                Toast.makeText(this,it.msg,Toast.LENGTH_SHORT).show()
        })

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    fun openDialogForGroupSelection(groupList: ArrayList<Groups>) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Select Group")
        dialogBuilder.setCancelable(false)
        // The names are kept in the same order as groupList, so the tapped index picks the
        // matching group.
        var array = arrayOfNulls<String>(groupList.size)
        for(i in 0..groupList.size-1) {
            array[i] = groupList[i].groupName
        }
        // Item 0 is preselected, but nothing is saved until a tap. Each tap commits grpId,
        // groupName and uuid synchronously, then starts the device update.
        dialogBuilder.setSingleChoiceItems(array,0
        ) { dialog,which ->

            sp!!.edit().putString("grpId",groupList[which].groupId.toString()).commit()
            sp!!.edit().putString("groupName",array[which]).commit()

            val android_id = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID
            )
            sp!!.edit().putString("uuid",android_id).commit()
            updateDeviceDetails(groupList[which])
            dialog.dismiss()
        }

        var response: AlertDialog = dialogBuilder.create()
        // Together with setCancelable(false), this means the dialog closes only after a group is
        // picked.
        response.setCanceledOnTouchOutside(false)
        response.show()

    }

    private fun getUUID():String{
        val uuid = Settings.Secure.getString(
            getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        // apply writes in the background; the value is returned at once without waiting for the
        // write.
        sp!!.edit().putString("uuid",uuid).apply()
        return uuid
    }
}
