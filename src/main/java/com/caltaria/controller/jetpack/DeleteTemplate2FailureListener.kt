/*
 * Logs a failed template delete at error level, then flags the shared JSON unsuccessful, stores
 * the exception message and publishes the object through the LiveData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

/**
 * Listener to tell template can't be delete.
 */
class DeleteTemplate2FailureListener (private val aJSON: JSONObject,
                                      private val deleteTemplateListener: MutableLiveData<JSONObject>) :
    OnFailureListener {
    override fun onFailure(it: Exception) {
        Log.e("REPORTMAKER", it.message.toString())
        aJSON.put("isSuccess", false)
        aJSON.put("responseData", it.message.toString())
        // Setting value must happen on the main thread and notifies active observers at once.
        deleteTemplateListener.value = aJSON
    }
}
