/*
 * Exposes counter data from CountersRepository as LiveData, loading it on the IO dispatcher inside
 * viewModelScope. Each getter returns the same LiveData instance on every call and posts the
 * repository result when its coroutine finishes. Two getters first set Response(-1, null, null) at
 * once, as a value that comes before the result. These getters must be called on the main thread,
 * because they assign .value directly.
 */
package tokens.versionx.tokens.ViewModel

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tokens.versionx.tokens.Model.Counter
import tokens.versionx.tokens.Model.Response
import tokens.versionx.tokens.Repository.CountersRepository

class CountersViewModel(
    sp: SharedPreferences,
    countersRepository: CountersRepository
): ViewModel() {

    var counterList: MutableLiveData<ArrayList<Counter>>? = MutableLiveData<ArrayList<Counter>>()
    var displayCounter: MutableLiveData<Response>? = MutableLiveData<Response>()
    var counterUpdated: MutableLiveData<Response>? = MutableLiveData<Response>()
    var countersRepository: CountersRepository? = countersRepository
    var context: Context?  = null
    var sp: SharedPreferences? = null

    init {
        this.sp = sp
    }

    /**
     * No placeholder is set here, so observers keep the previous list until the new one is posted.
     */
    fun getCounters(): MutableLiveData<ArrayList<Counter>> {

        viewModelScope.launch(Dispatchers.IO) {
            counterList!!.postValue(countersRepository!!.getCounters(sp!!))
        }
        return counterList!!
    }

    fun getDisplayCounters(): MutableLiveData<Response> {
        displayCounter!!.value = Response(-1, null, null)
        viewModelScope.launch(Dispatchers.IO) {
            displayCounter!!.postValue(countersRepository!!.getDiaplayCounters(sp!!))
        }
        return displayCounter!!
    }

    /**
     * Repeated calls share counterUpdated, so the result of an earlier call can arrive after the
     * placeholder of a newer call.
     */
    fun updateNextCounter(counter: Counter, skip: Boolean): MutableLiveData<Response> {
        counterUpdated!!.value = Response(-1, null, null)
        viewModelScope.launch(Dispatchers.IO) {
            println("counter 3 here")
            counterUpdated!!.postValue(countersRepository!!.updateCounters(sp!!, counter, skip))
        }
        println("counter 4 here")
        return counterUpdated!!
    }



}
