/*
 * Background task queued by SetSettingSupervisorSuccessListener. It serializes the supervisor
 * settings JSON to a string and saves it as a User record named "settingSupervisor" through the
 * listener repository's userDao.
 */
package com.caltaria.controller.jetpack

import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

internal class SetSettingSupervisorBlock(
    private val listener: SetSettingSupervisorSuccessListener,
    private val dataJSON: JSONObject
) : (AnkoAsyncContext<UserRepository>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<UserRepository>) {
        val dao = listener.repository.userDao
        dao.createUser(User("settingSupervisor", dataJSON.toString()))
    }

}
