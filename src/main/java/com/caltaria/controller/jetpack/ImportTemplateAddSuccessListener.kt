/*
 * Marks the shared result object as successful when adding an imported template succeeds, stores a
 * message naming the imported file, and publishes the object to the LiveData observer.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener

import org.json.JSONObject

class ImportTemplateAddSuccessListener(val aData: JSONObject, val allData: JSONObject, val templateAddListener: MutableLiveData<JSONObject>) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        aData.put("isSuccess", true)
        val responseData = JSONObject()
        // getString throws a JSONException if allData has no fileName key, and the observer is
        // then never notified.
        responseData.put("filename", allData.getString("fileName"))
        aData.put("responseData", "File " + responseData.getString("filename") + " telah berhasil diimport")
        templateAddListener.value = aData
        Log.d("REPORTMAKER", "TemplateAddVIewModel/66 : Data updated")
    }
}
