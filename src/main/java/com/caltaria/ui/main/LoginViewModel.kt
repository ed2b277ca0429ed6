/*
 * Holds the repository and the LiveData streams that LoginFragment observes. Login and reset
 * requests hand the private MutableLiveData objects to the repository so it can post results,
 * while the fragment sees only read-only views. init has to run first, because every other method
 * dereferences userRepository with !!.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context

import com.caltaria.controller.jetpack.User
import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.auth.FirebaseAuth

import org.json.JSONArray
import org.json.JSONObject

class LoginViewModel : ViewModel() {

    private var userRepository: UserRepository? = null
    private val _loginListener: MutableLiveData<JSONObject> = MutableLiveData()
    private val _resetPasswordListener: MutableLiveData<JSONObject> = MutableLiveData()
    /**
     * Only init assigns this; the fragment can read it but not replace it.
     */
    var emailList: LiveData<User>? = null
        private set

    val loginListener: LiveData<JSONObject>
        get() = _loginListener

    val resetPasswordStatus: LiveData<JSONObject>
        get() = _resetPasswordListener

    fun init(userRepository: UserRepository) {
        this.userRepository = userRepository
        // The null check keeps one LiveData across repeated init calls, for example when the
        // fragment is recreated but this view model is retained.
        if (this.emailList == null) {
            this.emailList = userRepository.getUser("emailList")
        }
    }

    fun login(allData: JSONObject, auth: FirebaseAuth, context: Context) {
        userRepository!!.login(allData, auth,context,_loginListener)
    }

    fun setEmailList(data: JSONArray, email: String) {
        var duplicate = false
        // Example: with data ["a"], the email "a" is not appended but the array is still saved;
        // "b" makes it ["a","b"].
        for (a in 0..(data.length() - 1)) {
            if (data.getString(a) == email) duplicate = true
        }
        // put modifies the caller's array in place, so the fragment's cached jsonArray gains the
        // email too.
        if (!duplicate) data.put(email)
        userRepository!!.setUser(User("emailList", data.toString()))
    }

    fun setResetPassword(allData: JSONObject, auth: FirebaseAuth) {
        userRepository!!.resetPassword(allData, auth, _resetPasswordListener)
    }
}
