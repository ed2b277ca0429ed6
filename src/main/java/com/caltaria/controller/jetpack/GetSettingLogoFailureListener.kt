/*
 * Reports that the logo settings could not be read by flagging the shared JSON unsuccessful,
 * storing the exception message and publishing the object through the LiveData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

/**
 * Listener to tell if Setting Logo data can't be get.
 */
class GetSettingLogoFailureListener (private val aData: JSONObject,
                                     private val settingLogoGetListener: MutableLiveData<JSONObject>) :
    OnFailureListener {
    override fun onFailure(it: Exception) {
        aData.put("isSuccess", false)
        aData.put("responseData", it.message.toString())
        // Observers receive the same JSON object that was passed in, now changed in place.
        settingLogoGetListener.value = aData
    }
}
