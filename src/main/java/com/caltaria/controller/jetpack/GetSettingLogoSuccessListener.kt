/*
 * Handles a fetched logo settings document: when it exists, the shared JSON is marked successful
 * and published, and logoURL and logoPosition are copied into a separate JSON whose text is saved
 * through the repository's DAO on a background thread.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Listener to tell if Setting Logo data can be get.
 */
class GetSettingLogoSuccessListener (private val repository: UserRepository,
                                     private val aData: JSONObject,
                                     private val settingLogoGetListener: MutableLiveData<JSONObject>) :
    OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(it: DocumentSnapshot) {
        // A document that does not exist leaves the LiveData untouched and stores nothing.
        if (it.exists()) {
            aData.put("isSuccess", true)
            val dataJSON = JSONObject()
            dataJSON.put("logoURL", it.getString("logoURL"))
            dataJSON.put("logoPosition", it.getString("logoPosition"))
            // Only isSuccess is added to aData here; the logo fields go to the stored record, not
            // into the published object.
            settingLogoGetListener.value = aData
            repository.doAsync{
                repository.userDao.createUser(User("settingLogo", dataJSON.toString()))
            }
        }
    }
}
