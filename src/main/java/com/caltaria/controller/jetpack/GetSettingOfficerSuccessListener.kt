/*
 * Handles a fetched officer settings document: when it exists, the shared JSON is marked
 * successful and published, and five officer fields are copied under new setting-prefixed keys
 * into a separate JSON whose text is saved through the repository's DAO.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Listener to tell if Setting Officer data can be get.
 */
class GetSettingOfficerSuccessListener (private val repository: UserRepository,
                                        private val aData: JSONObject,
                                        private val settingOfficerGetListener: MutableLiveData<JSONObject>) :
    OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(it: DocumentSnapshot) {
        if (it.exists()) {
            aData.put("isSuccess", true)
            val dataJSON = JSONObject()
            // JSONObject.put with a null value removes the key, so a document without officerName1
            // yields stored JSON with no settingOfficerName1.
            dataJSON.put("settingOfficerName1", it.getString("officerName1"))
            dataJSON.put("settingOfficerPosition1", it.getString("officerPosition1"))
            dataJSON.put("settingOfficerName2", it.getString("officerName2"))
            dataJSON.put("settingOfficerPosition2", it.getString("officerPosition2"))
            // officerTotal is read as a string; getString throws if the field holds another type,
            // such as a number.
            dataJSON.put("settingOfficerTotal", it.getString("officerTotal"))
            settingOfficerGetListener.value = aData
            repository.doAsync{
                // doAsync runs this on a background thread, so the record is written after the
                // LiveData has already been updated.
                repository.userDao.createUser(User("settingOfficer", dataJSON.toString()))
            }
        }
    }
}
