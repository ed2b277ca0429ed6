/*
 * Handles a fetched supervisor settings document: when it exists, the shared JSON is marked
 * successful and published, and five supervisor fields are copied under new setting-prefixed keys
 * into a separate JSON whose text is saved through the repository's DAO.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Listener to tell if Setting Supervisor data can be get.
 */
class GetSettingSupervisorSuccessListener (private val repository: UserRepository,
                                           private val aData: JSONObject,
                                           private val settingSupervisorGetListener: MutableLiveData<JSONObject>) :
    OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(it: DocumentSnapshot) {
        if (it.exists()) {
            aData.put("isSuccess", true)
            val dataJSON = JSONObject()
            // JSONObject.put with a null value removes the key, so a document lacking
            // supervisorName1 yields stored JSON with no settingSupervisorName1.
            dataJSON.put("settingSupervisorName1", it.getString("supervisorName1"))
            dataJSON.put("settingSupervisorPosition1", it.getString("supervisorPosition1"))
            dataJSON.put("settingSupervisorName2", it.getString("supervisorName2"))
            dataJSON.put("settingSupervisorPosition2", it.getString("supervisorPosition2"))
            // supervisorTotal is read as a string; getString throws if the field holds another
            // type, such as a number.
            dataJSON.put("settingSupervisorTotal", it.getString("supervisorTotal"))
            settingSupervisorGetListener.value = aData
            repository.doAsync{
                // doAsync runs this on a background thread, so the record is written after the
                // LiveData has already been updated.
                repository.userDao.createUser(User("settingSupervisor", dataJSON.toString()))
            }
        }
    }
}
