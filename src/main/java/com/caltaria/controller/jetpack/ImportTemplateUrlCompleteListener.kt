/*
 * Publishes a failure result when the download-URL task fails. On success it writes and publishes
 * nothing.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.net.Uri

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import org.json.JSONObject

class ImportTemplateUrlCompleteListener(val mData: JSONObject, val templateImportListener: MutableLiveData<JSONObject>) : OnCompleteListener<Uri>{
    override fun onComplete(task: Task<Uri>) {
        if (!task.isSuccessful) {
            mData.put("isSuccess", false)
            // The exception is nullable, and calling toString on null gives the text "null"
            // instead of throwing.
            mData.put("responseData", task.exception.toString())
            templateImportListener.value = mData
        }
    }
}
