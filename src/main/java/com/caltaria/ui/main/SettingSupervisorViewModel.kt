/*
 * Keeps the supervisor screen's state across configuration changes: the repository, the
 * stored-record LiveData, the last parsed record and the current supervisor total. Each request
 * method hands the repository its own MutableLiveData, which the fragment observes only through
 * the read-only LiveData getters. init must be called first, since both request methods
 * dereference the repository with !!.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.caltaria.controller.jetpack.User
import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.firestore.FirebaseFirestore

import org.json.JSONException
import org.json.JSONObject

class SettingSupervisorViewModel : ViewModel() {
    private var userRepository: UserRepository? = null
    var settingSupervisorDatabase: LiveData<User>? = null
        private set
    private var settingSupervisorHolder: JSONObject? = null
    fun init(userRepository: UserRepository) {
        this.userRepository = userRepository
        // Fetched only once, so a recreated fragment observes the same LiveData.
        if (settingSupervisorDatabase == null) {
            settingSupervisorDatabase = userRepository.getUser("settingSupervisor")
        }
    }

    @Throws(JSONException::class)
    fun getSettingSupervisorServer(db: FirebaseFirestore, allData: JSONObject) {
        userRepository!!.getSettingSupervisor(db, allData, settingSupervisorGetMutable)
    }

    fun getSettingSupervisorGetListener(): LiveData<JSONObject> {
        return settingSupervisorGetMutable
    }

    /**
     * The fragment only sees this as LiveData through getSettingSupervisorGetListener.
     */
    private val settingSupervisorGetMutable: MutableLiveData<JSONObject> =
        MutableLiveData()

    fun setSettingSupervisorHolder(settingSupervisorHolder: JSONObject) {
        this.settingSupervisorHolder = settingSupervisorHolder
    }

    fun getSettingSupervisorHolder(): JSONObject? {
        return settingSupervisorHolder
    }

    @Throws(JSONException::class)
    fun setSettingSupervisor(db: FirebaseFirestore, allData: JSONObject) {
        userRepository!!.setSettingSupervisor(db, allData, settingSupervisorSetMutable)
    }

    fun getSettingSupervisorSetListener(): LiveData<JSONObject> {
        return settingSupervisorSetMutable
    }

    private val settingSupervisorSetMutable: MutableLiveData<JSONObject> =
        MutableLiveData()
    /**
     * Starts at 2, matching a form with both supervisor blocks shown.
     */
    var settingSupervisorTotal = 2
}
