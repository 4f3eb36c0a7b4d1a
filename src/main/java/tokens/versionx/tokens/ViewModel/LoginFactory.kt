/*
 * Builds LoginViewModel instances for a ViewModelProvider from the given preferences and
 * repository, and rejects any other requested class.
 */
package tokens.versionx.tokens.ViewModel

import android.content.SharedPreferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import tokens.versionx.tokens.Repository.LoginReposiory

class LoginFactory(val sp: SharedPreferences, val loginReposiory: LoginReposiory): ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype such as ViewModel itself, so that request
        // still yields a LoginViewModel.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(sp,loginReposiory) as T
        }else{
            throw IllegalArgumentException("Unknown class name")
        }
    }
}
