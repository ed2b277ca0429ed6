/*
 * Marks the shared result object as failed when an archive read fails, stores the exception
 * message, and publishes the object to the observer.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData

import com.google.android.gms.tasks.OnFailureListener

import org.json.JSONObject

class ReadArchiveFailureListener(val aData: JSONObject, val archiveGetListener: MutableLiveData<JSONObject>) : OnFailureListener {
    override fun onFailure(it: Exception) {
        aData.put("isSuccess", false)
        // A null message is stored as the text "null".
        aData.put("responseData", it.message.toString())
        archiveGetListener.value = aData
    }
}
