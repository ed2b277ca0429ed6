/*
 * Runs in the background and writes a User built from the label login and the profile JSON text,
 * using the DAO of the creating listener's repository.
 */
package com.caltaria.controller.jetpack

import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

class LoginSaveTask(val listener: LoginCompleteListener, val respData: JSONObject) : (AnkoAsyncContext<UserRepository>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<UserRepository>): Unit {
        listener.repository.userDao.createUser(User("login", respData.toString()))
    }
}
