/*
 * Reports a failed template add by flagging the shared JSON unsuccessful, attaching the exception
 * message and publishing the object to the LiveData observers.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

/**
 * Listener to tell template can't be add.
 */
class AddTemplateFailureListener (private val aData: JSONObject,
                                  private val templateAddListener: MutableLiveData<JSONObject>) :
    OnFailureListener {
    override fun onFailure(it: Exception) {
        aData.put("isSuccess", false)
        // An exception with no message is stored as the text "null".
        aData.put("responseData", it.message.toString())
        templateAddListener.value = aData
    }
}
