/*
 * Success callback that marks the shared JSON successful and sets its responseData to a new object
 * holding the file name. The name is read from allData's "fileName" key and stored under
 * "filename". The JSON is then published through the LiveData.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import org.json.JSONObject

class UpdateTemplate4SuccessListener(
    private val aData: JSONObject,
    private val allData: JSONObject,
    private val templateUpdateListener: MutableLiveData<JSONObject>
) : OnSuccessListener<Void> {

    override fun onSuccess(result: Void?) {
        aData.put("isSuccess", true)
        val okData = JSONObject()
        // getString throws JSONException when "fileName" is absent, and the LiveData is then not
        // updated.
        okData.put("filename", allData.getString("fileName"))
        aData.put("responseData", okData)
        templateUpdateListener.value = aData
        Log.d("REPORTMAKER", "TemplateAddVIewModel/66 : Data updated")
    }

}
