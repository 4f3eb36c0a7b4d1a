/*
 * Creates DepartmentsViewModel for ViewModelProvider from the stored context and repository.
 */
package tokens.versionx.tokens.ViewModel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import tokens.versionx.tokens.Repository.DepartmentsRepository

class DepartmentFactory(val context: Context, val departmentsRepository: DepartmentsRepository) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check accepts DepartmentsViewModel or its supertypes. Any other class throws
        // IllegalArgumentException.
        if (!modelClass.isAssignableFrom(DepartmentsViewModel::class.java)){
            throw IllegalArgumentException("Unknown class name")
        }
        return DepartmentsViewModel(context,  departmentsRepository) as T
    }
}
