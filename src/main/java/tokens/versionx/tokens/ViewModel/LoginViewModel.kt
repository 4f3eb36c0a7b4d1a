/*
 * Forwards login and device-update requests to the repository with the stored preferences. It
 * keeps the LiveData each call returns in a field and hands it back.
 */
package tokens.versionx.tokens.ViewModel

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import tokens.versionx.tokens.Model.Groups
import tokens.versionx.tokens.Model.Response
import tokens.versionx.tokens.Repository.LoginReposiory

class LoginViewModel(sp: SharedPreferences, loginReposiory: LoginReposiory): ViewModel()  {

    var loginResponse : MutableLiveData<Response>? = null
    var updateDeviceResponse : MutableLiveData<Response>? = null
    var loginReposiory: LoginReposiory? = loginReposiory
    var sp: SharedPreferences? = sp

    /**
     * Each call replaces loginResponse with a new LiveData from the repository, so observers of an
     * earlier result miss later logins.
     */
    fun login(email:String,pass:String): MutableLiveData<Response> {
        loginResponse = loginReposiory!!.login(sp!!,email, pass)
        return loginResponse!!
    }


    /**
     * Same pattern as login: every call overwrites updateDeviceResponse.
     */
    fun updateDevice(grp: Groups,uuid : String): MutableLiveData<Response> {
        updateDeviceResponse = loginReposiory!!.updateDevice(sp!!,grp,uuid)
        return updateDeviceResponse!!
    }
}
