/*
 * Turns the outcome of a password reset task into a fixed user-facing message, sets isSuccess to
 * match, and publishes the shared result object to the observer on either outcome.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import org.json.JSONObject

class ResetPasswordCompleteListener(val aData: JSONObject, val resetPasswordListener: MutableLiveData<JSONObject>) : OnCompleteListener<Void> {
    override fun onComplete(it: Task<Void>) {
        // Setting false first lets the failure branch set only the message. The exception detail
        // is not passed on.
        aData.put("isSuccess", false)
        if (it.isSuccessful) {
            aData.put("isSuccess", true)
            aData.put("responseData", "Konfirmasi reset password telah berhasil dikirimkan ke email")
        } else {
            aData.put("responseData", "reset password gagal, mohon periksa data kembali")
        }
        resetPasswordListener.value = aData
    }
}
