/*
 * Marks the shared JSON as successful, wraps the file name taken from allData in a small
 * responseData object and publishes the result through the LiveData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import org.json.JSONObject

/**
 * Listener to tell template can be add.
 */
class AddTemplate2SuccessListener (private val aData: JSONObject,
                                   private val allData : JSONObject,
                                   private val templateAddListener: MutableLiveData<JSONObject>) :
    OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        aData.put("isSuccess", true)
        val dataJSON = JSONObject()
        // The value is read from fileName but written under filename; getString throws
        // JSONException when allData has no fileName, and then nothing is published.
        dataJSON.put("filename",allData.getString("fileName"))
        aData.put("responseData", dataJSON)
        templateAddListener.value = aData
        Log.d("REPORTMAKER","TemplateAddVIewModel/66 : Data updated")
    }
}
