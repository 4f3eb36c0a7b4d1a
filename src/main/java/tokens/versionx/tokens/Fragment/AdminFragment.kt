/*
 * Shows the caller's chosen counters in a two-column grid and keeps them fresh by refetching
 * through CountersViewModel. onCreate reads the selection from the arguments. Each new view runs
 * initGUI, which loads the counters and registers a Firebase listener on the "dbU" node. Every
 * fetch result fills counterList in place and schedules the next fetch on the main-thread handler.
 * A change under dbU, resume, or a "next" call from the adapter restarts that cycle, while pause
 * and destroy cancel it.
 */
package tokens.versionx.tokens.Fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlin.jvm.JvmStatic

import tokens.versionx.tokens.Model.Counter
import tokens.versionx.tokens.Model.Response
import tokens.versionx.tokens.R
import tokens.versionx.tokens.Repository.CountersRepository
import tokens.versionx.tokens.Util.Global
import tokens.versionx.tokens.Util.PersistentDatabase
import tokens.versionx.tokens.ViewModel.CountersViewModel
import tokens.versionx.tokens.ViewModel.CountersViewModelFactory
import tokens.versionx.tokens.adapter.AdminModuleListAdapter

/**
 * The same key that newInstance and onCreate write and read as a literal.
 */
private const val ARG_PARAM1 = "counters"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [AdminFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AdminFragment : Fragment(), AdminModuleListAdapter.printingDataInterface {
    /**
     * Counters picked by the caller, and their ids decide which fetched counters are shown.
     */
    private var selectedCounters : List<Counter>? = null
    private var rv_admin_list: RecyclerView? = null
    private var moduleListAdapter: AdminModuleListAdapter? = null
    /**
     * Holds at most one pending refresh, since each scheduling first clears every callback and
     * message on it.
     */
    var handler: Handler? = null
    /**
     * Delay before each scheduled refetch: 8000 ms, or 8 seconds.
     */
    var delay = 8000   //milliseconds
    /**
     * Login preferences that give bizId, grpId and the admin flag; it is only set in initGUI, so
     * every sp!! use depends on initGUI having run.
     */
    var sp: SharedPreferences? = null
    var runnable: Runnable? = null
    /**
     * The adapter holds this exact list, so it is cleared and refilled rather than replaced.
     */
    private var counterList: ArrayList<Counter>? = null
    /**
     * The LiveData from the latest getDisplayCounters call, kept so stopListeningAdminCounters can
     * detach its observer.
     */
    private var counterData: MutableLiveData<Response>? = null
    /**
     * Kept together with dbUListener so onDestroyView can unregister the exact listener.
     */
    private var dbURef: DatabaseReference? = null
    private var dbUListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // newInstance stores an ArrayList under this key, so the cast holds for instances
            // built by it.
            selectedCounters = it.getSerializable("counters") as List<Counter>
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment AdminFragment.
         */
        @JvmStatic
        fun newInstance(param1: ArrayList<Counter>) =
            AdminFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("counters", param1)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_admin, container, false)
        // Runs for each new view, so the handler, list, preferences and dbU listener are rebuilt
        // every time.
        initGUI(view)
        return view
    }

    fun initGUI(view: View) {
        rv_admin_list = view.findViewById(R.id.rv_admin)
        val layoutManager = GridLayoutManager(requireContext(), 2)
        rv_admin_list!!.setLayoutManager(layoutManager)
        rv_admin_list!!.setHasFixedSize(true)
        // The main looper makes the refresh runnable run on the UI thread, where the adapter is
        // updated.
        handler = Handler(Looper.getMainLooper())
        counterList = arrayListOf()
        sp = requireActivity().getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE)

        // Must follow the sp assignment above, because both calls read sp!!.
        getDisplayCounters()
        setUpFirebaseListner()
    }

    fun setUpFirebaseListner() {
        val database: FirebaseDatabase = PersistentDatabase.getDatabase()
        val refListen: DatabaseReference =
            database.getReference("masterData/${sp!!.getString("bizId", "")}/${sp!!.getString("grpId", "")}")
                .child("entryToken").child("hw")
        // Keeps the local cache of the whole hw subtree synchronized, not only dbU.
        refListen.keepSynced(true)
        dbURef = refListen.child("dbU")
        // Any change that leaves dbU with data pushes the next refresh out by a full delay when
        // the ADMIN flag is true or unset; removal of dbU does nothing.
        dbUListener = dbURef!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (sp!!.getBoolean(Global.ADMIN, true)) {
                        startListeningAdminCounters()
                    }
                }
            }

            // Errors are ignored, so the timed refresh still runs if this listener fails.
            override fun onCancelled(databaseError: DatabaseError) {}

        })
    }

    fun getDisplayCounters() {
        val repository = CountersRepository()
        val viewModelProviderFactory = CountersViewModelFactory(sp!!, repository)
        val countersViewModel =
            ViewModelProvider(this, viewModelProviderFactory).get(CountersViewModel::class.java)
        counterData = countersViewModel.getDisplayCounters()
        // Status -1 is passed over as not yet final; any other status detaches the observer, so
        // each call handles one result. For example, with fetched ids 1, 2, 3 and selected id 2,
        // counterList ends up holding only counter 2.
        counterData!!.observe(this, Observer { response ->
            if (response.status != -1) {
                counterData!!.removeObservers(this)
                if (response.status != null && response.status == 1) {
                    val counters = response.response as ArrayList<Counter>
                    counterList!!.clear()
                    if (counters.size > 0) {
                        // Shown order follows the fetched list, not the selection.
                        for (counter in counters) {
                            for (i in selectedCounters!!) {
                                if (i.id == counter.id)
                                    counterList!!.add(counter)
                            }
                        }
                        // With no selection, every counter is shown
                        if (selectedCounters == null || selectedCounters!!.size == 0) {
                            counterList!!.addAll(counters)
                        }
                    }
                }
            }
            // These run for every emitted value, even status -1, so the adapter is bound and a
            // refresh is queued before the result arrives.
            setAdminCounterAdapter()
            startListeningAdminCounters()
        })
    }

    private fun setAdminCounterAdapter() {
        // The adapter is built once for each view around the counterList that initGUI made; after
        // that only notifyDataSetChanged is called, as counterList is cleared and refilled in place.
        if (rv_admin_list!!.adapter == null) {
            moduleListAdapter =
                AdminModuleListAdapter(counterList, requireContext())
            moduleListAdapter!!.setListner(this)
            rv_admin_list!!.adapter = moduleListAdapter
        } else {
            moduleListAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Sends the adapter's "next" request, with its skip flag, and blocks the screen with a dialog
     * until a final response comes.
     */
    override fun onNextCalled(counter: Counter, skip: Boolean) {
        val progressDialog = ProgressDialog(context)
        progressDialog.setTitle("Calling Next...")
        progressDialog.show()

        val repository = CountersRepository()
        val viewModelProviderFactory = CountersViewModelFactory(sp!!, repository)
        val countersViewModel =
            ViewModelProvider(this, viewModelProviderFactory).get(CountersViewModel::class.java)
        println("counter 1 here")
        val counterData = countersViewModel.updateNextCounter(counter, skip)
        counterData.observe(this, Observer { response ->
            println("counter here response" + response.status)
            if (response.status != -1) {
                counterData.removeObservers(this)
                if (response.status != null && response.status == 1) {
                    val counters = response.response as ArrayList<Counter>
                    // Cancels the queued refresh before the list is rebuilt, and
                    // getDisplayCounters below fetches again and re-arms it.
                    stopListeningAdminCounters()
                    println("counters Dana " + counterList!!.size)
                    if (counters.size == 0)
                        counterList!!.clear()
                    else {
                        counterList!!.clear()
                        // Unlike getDisplayCounters, the order here follows selectedCounters, and
                        // an empty selection shows nothing.
                        for (i in 0 until (selectedCounters!!.size)) {
                            for (counter in counters) {
                                if (counter.id == selectedCounters!!.get(i).id)
                                    counterList!!.add(counter)
                            }
                        }
                    }
                    setAdminCounterAdapter()
                    getDisplayCounters()
                } else
                    Toast.makeText(
                        context,
                        "Some Error Occured! Please Try Again",
                        Toast.LENGTH_SHORT
                    ).show()
                // Closed only on a final status, after success or error alike; a status of -1
                // leaves the dialog open.
                progressDialog.dismiss()
            }
        })
    }


    override fun onResume() {
        // The first refresh after resuming comes one delay later, not at once.
        startListeningAdminCounters()
        super.onResume()
    }

    override fun onPause() {
        // The dbU listener stays registered until onDestroyView, so a dbU change during pause can
        // still queue a refresh.
        stopListeningAdminCounters()

        super.onPause()
    }

    override fun onDestroyView() {
        // initGUI registers the dbU listener for each view, so it goes with the view.
        dbUListener?.let { dbURef?.removeEventListener(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // A second stop in case the fragment is destroyed without passing onPause.
        stopListeningAdminCounters()

        super.onDestroy()
    }

    private fun startListeningAdminCounters() {
        // Clearing first means repeated calls only move the single pending refresh later and never
        // stack them.
        handler!!.removeCallbacksAndMessages(null)
        // The refresh re-arms itself through the observer in getDisplayCounters
        handler!!.postDelayed(Runnable {
            println("called every 10 seconds")
            getDisplayCounters()
        }.also { runnable = it }, delay.toLong())
    }


    private fun stopListeningAdminCounters() {
        handler!!.removeCallbacksAndMessages(null)
        if (counterData != null)
            // Detaches only the latest LiveData; an observer from onNextCalled stays attached
            // until its own final response.
            counterData!!.removeObservers(this)
    }
}
