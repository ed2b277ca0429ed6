/*
 * When a supervisor settings write fails, this marks the shared response JSON as failed, stores
 * the exception message in it and publishes that same object through the LiveData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

class SetSettingSupervisorFailureListener(
    private val aData: JSONObject,
    private val settingSupervisorSetListener: MutableLiveData<JSONObject>
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        aData.put("isSuccess", false)
        // If the message is null this stores the text "null", because Kotlin's toString on a null
        // reference returns it.
        aData.put("responseData", exception.message.toString())
        settingSupervisorSetListener.value = aData
    }

}
