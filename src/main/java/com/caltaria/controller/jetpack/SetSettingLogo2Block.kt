/*
 * Background task queued by SetSettingLogo2SuccessListener. It serializes the logo settings JSON
 * to a string and saves it as a User record named "settingLogo" through the listener repository's
 * userDao.
 */
package com.caltaria.controller.jetpack

import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

internal class SetSettingLogo2Block(
    private val listener: SetSettingLogo2SuccessListener,
    private val dataJSON: JSONObject
) : (AnkoAsyncContext<UserRepository>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<UserRepository>) {
        val dao = listener.repository.userDao
        dao.createUser(User("settingLogo", dataJSON.toString()))
    }

}
