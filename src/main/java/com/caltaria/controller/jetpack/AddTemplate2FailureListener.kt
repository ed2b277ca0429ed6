/*
 * Marks the shared JSON as failed, stores the exception text under responseData and publishes the
 * object through the LiveData so its observers see the outcome.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

/**
 * Listener to tell template can't be add.
 */
class AddTemplate2FailureListener (private val aData: JSONObject,
                                   private val templateAddListener: MutableLiveData<JSONObject>):
    OnFailureListener {
    override fun onFailure(it: Exception) {
        aData.put("isSuccess", false)
        // toString keeps the exception class name before its message, so the text reads like
        // "SomeException: message".
        aData.put("responseData", it.toString())
        templateAddListener.value = aData
        Log.d("REPORTMAKER","TemplateAddVIewModel/70 : Data can't updated")
    }
}
