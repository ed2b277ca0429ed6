package com.caltaria.controller.jetpack

import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

/**
 * Stores the supervisor settings as one JSON string under the fixed key "settingSupervisor".
 */
internal class SetSettingSupervisorBlock(
    private val listener: SetSettingSupervisorSuccessListener,
    private val uio: JSONObject
) : Function1<AnkoAsyncContext<UserRepository>, Unit> {

    override fun invoke(p0: AnkoAsyncContext<UserRepository>) {
        val dao = listener.repository.userDao
        dao.createUser(User("settingSupervisor", uio.toString()))
    }

}
