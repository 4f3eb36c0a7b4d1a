/*
 * Creates CountersViewModel for ViewModelProvider, passing the stored preferences and repository
 * to each new instance.
 */
package tokens.versionx.tokens.ViewModel

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import tokens.versionx.tokens.Repository.CountersRepository

class CountersViewModelFactory(
    val sp: SharedPreferences,
    val countersRepository: CountersRepository
    ) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The check passes for CountersViewModel or any of its supertypes, such as ViewModel,
            // so the unchecked cast below holds.
            if (!modelClass.isAssignableFrom(CountersViewModel::class.java)){
                throw IllegalArgumentException("Unknown class name")
            }
        return CountersViewModel(sp, countersRepository) as T
    }

}
