/*
 * Marks the shared result object as failed when adding an imported template fails, stores the
 * exception text in it, and publishes it to the LiveData observer.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

import org.json.JSONObject

class ImportTemplateAddFailureListener(val aData: JSONObject, val templateAddListener: MutableLiveData<JSONObject>) : OnFailureListener {
    override fun onFailure(it: Exception) {
        aData.put("isSuccess", false)
        aData.put("responseData", it.toString())
        // Setting value must happen on the main thread, so this listener has to be attached
        // without a background executor.
        templateAddListener.value = aData
        Log.d("REPORTMAKER", "TemplateAddVIewModel/70 : Data can't updated")
    }
}
