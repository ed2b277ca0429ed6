/*
 * Handles completion of the download-URL task but acts only on failure: it flags the shared JSON
 * unsuccessful, stores the exception text and publishes it, while a successful task posts nothing
 * from here.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.net.Uri
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.json.JSONObject

/**
 * The listener to report the task if it did not complete successfully.
 */
class AddTemplateUploadCompleteListener (private val aData: JSONObject,
                                         private val templateAddListener: MutableLiveData<JSONObject>) :
    OnCompleteListener<Uri> {
    override fun onComplete(task: Task<Uri>) {
        if (!task.isSuccessful) {
            aData.put("isSuccess", false)
            // toString on a null exception yields the text "null" instead of throwing.
            aData.put("responseData", task.exception.toString())
            templateAddListener.value = aData
        }
    }
}
