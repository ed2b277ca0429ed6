/*
 * Reports a failed template import by flagging the shared JSON unsuccessful, storing the exception
 * message and publishing the object through the LiveData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

/**
 * Listener to tell template can't be import.
 */
class ImportTemplateFailureListener (private val mData: JSONObject,
                                     private val templateImportListener: MutableLiveData<JSONObject>) :
    OnFailureListener {
    override fun onFailure(it: Exception) {
        mData.put("isSuccess", false)
        // An exception without a message is stored as the text "null".
        mData.put("responseData", it.message.toString())
        templateImportListener.value = mData
    }
}
