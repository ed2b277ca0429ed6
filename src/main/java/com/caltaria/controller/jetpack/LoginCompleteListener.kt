/*
 * Handles the outcome of a sign-in task. On success it stores the user's uid and email in private
 * shared preferences and queues a background save of the email, name and photo URL. The shared
 * result object is published to the LiveData observer on either outcome, with a responseData
 * message only on failure.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.MutableLiveData
import android.content.Context

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class LoginCompleteListener(
        val repository: UserRepository,
        val aData: JSONObject,
        val auth: FirebaseAuth,
        val context: Context,
        val loginListener: MutableLiveData<JSONObject>
        ) : OnCompleteListener<AuthResult> {
    override fun onComplete(it: Task<AuthResult>) {
        // Setting false first means the failure branch only has to add the message.
        aData.put("isSuccess", false)
        if (it.isSuccessful) {
            aData.put("isSuccess", true)

            // set shared preferences

            val respData = JSONObject()

            // currentUser may be null, so each field is read with a safe call and may be stored as
            // null.
            val user: FirebaseUser? = auth.currentUser

            respData.put("email", user?.email)
            respData.put("name", user?.displayName)
            respData.put("photoURL", user?.photoUrl)

            val editor = context.getSharedPreferences("reportmaker", Context.MODE_PRIVATE).edit()
            editor.putString("uid", user?.uid)
            editor.putString("email", user?.email)
            editor.apply()

            // The save runs in the background after this method returns, so the observer may be
            // notified before the row is written.
            repository.doAsync(null, LoginSaveTask(this, respData))
        } else {
            aData.put("responseData", "Login gagal")
        }
        loginListener.value = aData
    }
}
