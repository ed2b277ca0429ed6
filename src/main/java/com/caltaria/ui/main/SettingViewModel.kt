/*
 * Holds the repository for the settings screen and offers sign-out through the given FirebaseAuth
 * and deletion of the stored "login" user; init must come before deleteDataAccount.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModel

import com.caltaria.controller.jetpack.UserRepository
import com.google.firebase.auth.FirebaseAuth

class SettingViewModel : ViewModel() {
    private var userRepository: UserRepository? = null
    fun init(
        userRepository: UserRepository
    ) {
        this.userRepository = userRepository
    }

    fun setSignOut(auth: FirebaseAuth) {
        auth.signOut()
    }

    fun deleteDataAccount() {
        userRepository!!.deleteUser("login")
    }
}
