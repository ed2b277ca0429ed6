/*
 * Publishes a failure result when the logo's download-URL task fails. On success it writes and
 * publishes nothing.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.net.Uri

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import org.json.JSONObject

class SettingLogoUrlCompleteListener(val aData: JSONObject, val settingLogoSetListener: MutableLiveData<JSONObject>) : OnCompleteListener<Uri> {
    override fun onComplete(task: Task<Uri>) {
        if (!task.isSuccessful) {
            aData.put("isSuccess", false)
            // The exception is nullable, and calling toString on null gives the text "null"
            // instead of throwing.
            aData.put("responseData", task.exception.toString())
            settingLogoSetListener.value = aData
        }
    }
}
