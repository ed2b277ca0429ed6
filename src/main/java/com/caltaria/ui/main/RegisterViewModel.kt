/*
 * Validates the sign-up form, creates a Firebase email/password account and reports each outcome
 * as one status string in _registerStatus. The checks run in order: an empty email or password
 * first, then a password mismatch, and only then the asynchronous account creation. On success,
 * the new user's profile is stored through UserRepository as a "userProfile" entry. The uid is
 * saved to the "reportmaker" shared preferences, where QRCodeScanFragment later reads it for
 * template imports.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.util.Log
import com.caltaria.controller.jetpack.User
import com.caltaria.controller.jetpack.UserRepository
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

class RegisterViewModel : ViewModel() {
    /**
     * Only the success branch of setRegister touches this field, so an omitted init shows up there
     * as UninitializedPropertyAccessException.
     */
    private lateinit var userRepository: UserRepository

    fun init(userRepository: UserRepository){
        this.userRepository=userRepository
    }

    private var _registerStatus = MutableLiveData<String>()
    fun getRegisterStatus(): LiveData<String> {
        return _registerStatus
    }
    fun setRegisterStatus(mStatus:String) {
        // Uses setValue, so callers must be on the main thread.
        _registerStatus.value = mStatus
    }

    fun setRegister(auth: FirebaseAuth, context: Context, email:String, password:String, confirmPassword:String) {
        // Only exactly empty strings are rejected; a blank " " is passed on to Firebase to judge.
        if (email!="" && password!=""){
            if (password==confirmPassword){
                auth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                        // Task listeners added without an executor run on the main thread, which
                        // the .value assignments below need.
                        override fun onComplete(task: Task<AuthResult>) {
                            if (task.isSuccessful) {

                                val currentUser = auth.currentUser
                                val myUserProfile = JSONObject()
                                myUserProfile.put("email", currentUser?.email)
                                // With org.json, put with a null value removes the key, so a fresh
                                // email account without a display name or photo yields JSON that
                                // lacks these entries.
                                myUserProfile.put("name", currentUser?.displayName)
                                myUserProfile.put("photoURL", currentUser?.photoUrl)
                                context.getSharedPreferences("reportmaker",Context.MODE_PRIVATE).edit().putString("uid",currentUser?.uid).apply()//user's UID

                                userRepository.setUser(User("userProfile",myUserProfile.toString()))
                                _registerStatus.value = "Registrasi Berhasil"

                            } else {
                                Log.d("REPORTMAKER","RegisterViewModel/24 : ${task.exception?.message.toString()}")
                                // The same text is logged and shown; a null exception or message
                                // becomes the literal "null", because toString() is called on the
                                // nullable value.
                                _registerStatus.value = task.exception?.message.toString()
                            }
                        }
                    })
            }else{
                _registerStatus.value = "Password tidak sama, mohon samakan"
            }
        }else{
            _registerStatus.value = "Mohon lengkapi formulir"
        }
    }


}
