/*
 * Background task queued by SetSettingOfficerSuccessListener. It serializes the officer settings
 * JSON to a string and saves it as a User record named "settingOfficer" through the listener
 * repository's userDao.
 */
package com.caltaria.controller.jetpack

import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

internal class SetSettingOfficerBlock(
    private val listener: SetSettingOfficerSuccessListener,
    private val dataJSON: JSONObject
) : (AnkoAsyncContext<UserRepository>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<UserRepository>) {
        val dao = listener.repository.userDao
        dao.createUser(User("settingOfficer", dataJSON.toString()))
    }

}
