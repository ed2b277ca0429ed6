/*
 * Holds the logo-setting screen's state across configuration changes and hands its LiveData
 * channels to the repository. getSettingLogoServer and setSettingLogo pass the get and set
 * MutableLiveData as listeners, and the screen observes them through the read-only getters. init
 * must run first, since both requests dereference the repository with !!.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.caltaria.controller.jetpack.User
import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONObject

class SettingLogoViewModel : ViewModel() {
    private val PICK_IMAGE: Int = 1
    private var userRepository: UserRepository? = null

    /**
     * Stores the repository on every call, but only the first call per ViewModel instance fetches
     * the cached "settingLogo" record, so a screen that calls init again after recreation keeps
     * observing the same LiveData.
     */
    fun init(userRepository: UserRepository) {
        this.userRepository = userRepository
        if (settingLogoDatabase == null) {
            settingLogoDatabase = userRepository.getUser("settingLogo")
        }
    }

    /**
     * Last parsed record, as given by the caller through the setter; null until one is set.
     */
    private var settingLogoHolder: JSONObject? = null

    fun setSettingLogoHolder(settingLogoHolder: JSONObject) {
        this.settingLogoHolder = settingLogoHolder
    }

    fun getSettingLogoHolder(): JSONObject? {
        return settingLogoHolder
    }

    fun getSettingLogoServer(db: FirebaseFirestore, allData: JSONObject) {
        userRepository!!.getSettingLogo(
            db = db,
            allData = allData,
            settingLogoGetListener = settingLogoGetMutable
        )
    }

    fun getSettingLogoGetListener(): LiveData<JSONObject> {
        return settingLogoGetMutable
    }

    private val settingLogoGetMutable = MutableLiveData<JSONObject>()

    var settingLogoDatabase: LiveData<User>? = null
        private set

    fun setSettingLogo(storage: FirebaseStorage, allData: JSONObject, db: FirebaseFirestore) {
        userRepository!!.setSettingLogo(
            db = db,
            storage = storage,
            allData = allData,
            settingLogoSetListener = settingLogoSetMutable
        )
    }

    fun getSettingLogoSetListener(): LiveData<JSONObject> {
        return settingLogoSetMutable
    }

    private val settingLogoSetMutable = MutableLiveData<JSONObject>()

    fun getRequestCode(): Int {
        return PICK_IMAGE
    }
}
