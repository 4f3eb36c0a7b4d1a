/*
 * Builds SettingsViewModel instances for a ViewModelProvider from a context and repository. Any
 * other requested class raises IllegalArgumentException.
 */
package tokens.versionx.tokens.ViewModel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import tokens.versionx.tokens.Repository.SettingsRepository

class SettingsFactory(val context: Context, val settingsRepository: SettingsRepository): ViewModelProvider.Factory{

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast to T is unchecked. It holds because this branch runs only when T can be a
        // SettingsViewModel.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            return SettingsViewModel(context, settingsRepository) as T
        }else{
            throw IllegalArgumentException("Unknown class name")
        }
    }
}
