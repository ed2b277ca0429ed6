/*
 * Turns a successful archive query into a JSON array of archive records, queues a background save
 * of that array, and notifies the LiveData observer. Only isSuccess is written to the shared
 * result object. The array is saved but is not placed under responseData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class ReadArchiveSuccessListener(
        val repository: UserRepository,
        val aData: JSONObject,
        val archiveGetListener: MutableLiveData<JSONObject>)
    : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(it: QuerySnapshot?) {
        aData.put("isSuccess", true)
        val dataArr = JSONArray()
        // A null snapshot skips the loop, so an empty array is still saved and success is still
        // reported.
        it?.forEach { archive ->
            val archiveObj = JSONObject()
            archiveObj.put("fileName", archive.id)
            // A missing field gives null, and JSONObject.put with a null value leaves that key out
            // of the record.
            archiveObj.put("title", archive.getString("title"))
            archiveObj.put("data", archive.getString("data"))
            archiveObj.put("isAutomaticDate", archive.getString("isAutomaticDate"))
            archiveObj.put("hasOfficerSignature", archive.getString("hasOfficerSignature"))
            archiveObj.put("hasSupervisorSignature", archive.getString("hasSupervisorSignature"))
            archiveObj.put("hasLogo", archive.getString("hasLogo"))
            archiveObj.put("archiveUri", archive.getString("archiveUri"))
            dataArr.put(archiveObj)
        }

        // The save is queued before the observer is notified, but it runs in the background and
        // may finish afterwards.
        repository.doAsync(null, ReadArchiveSaveTask(this, dataArr))
        archiveGetListener.value = aData
    }
}
