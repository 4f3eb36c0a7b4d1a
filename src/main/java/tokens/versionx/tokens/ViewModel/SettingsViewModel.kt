/*
 * Applies hardware, business and device settings through the repository, passing each step the
 * login preferences.
 */
package tokens.versionx.tokens.ViewModel

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.ViewModel

import tokens.versionx.tokens.Repository.SettingsRepository

class SettingsViewModel(context: Context, settingsRepository: SettingsRepository) :ViewModel() {
    var context: Context? = context
    var settingsRepository: SettingsRepository? = settingsRepository
    /**
     * This is the same "LOGIN_SP" file that DepartmentsViewModel opens.
     */
    var sp: SharedPreferences? = context.getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE)

    /**
     * Runs the three repository calls in order on the caller's thread. An exception in one skips
     * the ones after it.
     */
    fun setSettings() {
        settingsRepository!!.setHardwareSettings(sp!!)
        settingsRepository!!.setBusinessSettings(sp!!)
        settingsRepository!!.setDeviceSettings(sp!!)

    }
}
