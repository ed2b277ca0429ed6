/*
 * Failure callback that marks the shared JSON as failed, stores the exception message (or "null"
 * when there is none) and publishes the object through the LiveData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

class UpdateTemplateFailureListener(
    private val aData: JSONObject,
    private val templateUpdateListener: MutableLiveData<JSONObject>
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        aData.put("isSuccess", false)
        aData.put("responseData", exception.message.toString())
        templateUpdateListener.value = aData
    }

}
