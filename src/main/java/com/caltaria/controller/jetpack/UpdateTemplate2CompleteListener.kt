/*
 * Completion callback for the download URL task. It acts only when the task failed, writing
 * isSuccess false and the exception's toString into the shared JSON and publishing it. A
 * successful task produces no update here.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.net.Uri
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.json.JSONObject

class UpdateTemplate2CompleteListener(
    private val aData: JSONObject,
    private val templateUpdateListener: MutableLiveData<JSONObject>
) : OnCompleteListener<Uri> {

    override fun onComplete(task: Task<Uri>) {
        if (!task.isSuccessful) {
            aData.put("isSuccess", false)
            // Throwable's toString gives the class name, followed by the message when there is
            // one.
            aData.put("responseData", task.exception.toString())
            templateUpdateListener.value = aData
        }
    }

}
