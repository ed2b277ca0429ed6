/*
 * Keeps the officer-setting screen's state across configuration changes: the repository given to
 * init, the cached "settingOfficer" record fetched once, the last parsed record and the count of
 * officer rows. The get and set MutableLiveData go to the repository as listeners, and the
 * fragment observes them through read-only getters. init must run before either request, since
 * both dereference the repository with !!.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.caltaria.controller.jetpack.User
import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject

class SettingOfficerViewModel : ViewModel() {
    private var userRepository: UserRepository? = null

    fun init(userRepository: UserRepository) {
        this.userRepository = userRepository
        if (settingOfficerDatabase == null) {
            settingOfficerDatabase = userRepository.getUser("settingOfficer")
        }
    }

    /**
     * Set from each cached record the fragment receives and read back after a failed save; while
     * it is still null, the fragment clears its fields instead.
     */
    private var settingOfficerHolder: JSONObject? = null
    /**
     * Defaults to 2, so both rows count until a record or the minus button changes it.
     */
    var settingOfficerTotal = 2

    fun setSettingOfficerHolder(settingOfficerHolder: JSONObject) {
        this.settingOfficerHolder = settingOfficerHolder
    }

    fun getSettingOfficerHolder(): JSONObject? {
        return settingOfficerHolder
    }

    fun getSettingOfficerServer(db: FirebaseFirestore, allData: JSONObject) {
        userRepository!!.getSettingOfficer(
            db = db,
            allData = allData,
            settingOfficerGetListener = settingOfficerGetMutable
        )
    }

    fun getSettingOfficerGetListener(): LiveData<JSONObject> {
        return settingOfficerGetMutable
    }

    private val settingOfficerGetMutable = MutableLiveData<JSONObject>()

    var settingOfficerDatabase: LiveData<User>? = null
        private set

    fun setSettingOfficer(db: FirebaseFirestore, allData: JSONObject) {
        userRepository!!.setSettingOfficer(
            db = db,
            allData = allData,
            settingOfficerSetListener = settingOfficerSetMutable
        )
    }

    fun getSettingOfficerSetListener(): LiveData<JSONObject> {
        return settingOfficerSetMutable
    }

    private val settingOfficerSetMutable = MutableLiveData<JSONObject>()
}
