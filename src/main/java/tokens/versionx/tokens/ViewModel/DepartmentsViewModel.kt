/*
 * Loads the department list in the background and exposes it as LiveData. Each load hands the
 * repository the "LOGIN_SP" preferences.
 */
package tokens.versionx.tokens.ViewModel

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tokens.versionx.tokens.Model.Department
import tokens.versionx.tokens.Repository.DepartmentsRepository

class DepartmentsViewModel(context: Context, departmentsRepository: DepartmentsRepository): ViewModel() {

    var context: Context? = context
    var departmentsRepository: DepartmentsRepository? = departmentsRepository
    var departments: MutableLiveData<ArrayList<Department>>? = MutableLiveData<ArrayList<Department>>()
    var sp: SharedPreferences? = context.getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE)

    /**
     * Returns the same LiveData at once, before the load finishes. Every call starts another load
     * that overwrites the value.
     */
    fun getAllDepartments() : MutableLiveData<ArrayList<Department>>{
        // This runs on the IO dispatcher, so it uses postValue, not setValue. The result reaches
        // observers on the main thread later.
        viewModelScope.launch(Dispatchers.IO) { departments!!.postValue(departmentsRepository!!.getDepartments(sp!!)) }
        return departments!!
    }

}
