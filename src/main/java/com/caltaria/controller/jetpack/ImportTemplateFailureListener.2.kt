package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData

import com.google.android.gms.tasks.OnFailureListener

import org.json.JSONObject

class ImportTemplateFailureListener(val mData: JSONObject, val templateImportListener: MutableLiveData<JSONObject>) : OnFailureListener {
    override fun onFailure(it: java.lang.Exception) {
        mData.put("isSuccess", false)
        mData.put("responseData", it.message.toString())
        templateImportListener.value = mData
    }
}
