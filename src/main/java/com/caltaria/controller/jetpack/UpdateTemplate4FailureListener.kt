/*
 * Failure callback that marks the shared JSON as failed and stores the exception's toString, which
 * is the class name plus message, not the bare message. It publishes the JSON and then writes a
 * debug log line.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

class UpdateTemplate4FailureListener(
    private val aData: JSONObject,
    private val templateUpdateListener: MutableLiveData<JSONObject>
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        aData.put("isSuccess", false)
        aData.put("responseData", exception.toString())
        templateUpdateListener.value = aData
        Log.d("REPORTMAKER", "TemplateAddVIewModel/70 : Data can't updated")
    }

}
