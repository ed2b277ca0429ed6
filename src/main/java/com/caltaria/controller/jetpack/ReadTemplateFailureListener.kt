/*
 * Marks the shared result object as failed when a template read fails, stores the exception
 * message, and publishes the object to the observer.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData

import com.google.android.gms.tasks.OnFailureListener

import org.json.JSONObject

class ReadTemplateFailureListener(val mData: JSONObject, val templateGetListener: MutableLiveData<JSONObject>) : OnFailureListener {
    override fun onFailure(it: Exception) {
        mData.put("isSuccess", false)
        // A null message is stored as the text "null".
        mData.put("responseData", it.message.toString())
        templateGetListener.value = mData
    }
}
