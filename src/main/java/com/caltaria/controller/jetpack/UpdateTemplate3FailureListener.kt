/*
 * Failure callback that logs the exception message under the REPORTMAKER tag. It then marks the
 * shared JSON as failed with the same message and publishes it through the LiveData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

class UpdateTemplate3FailureListener(
    private val aJSON: JSONObject,
    private val templateUpdateListener: MutableLiveData<JSONObject>
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        // A null message is logged and stored as the text "null".
        Log.e("REPORTMAKER", exception.message.toString())
        aJSON.put("isSuccess", false)
        aJSON.put("responseData", exception.message.toString())
        templateUpdateListener.value = aJSON
    }
}
