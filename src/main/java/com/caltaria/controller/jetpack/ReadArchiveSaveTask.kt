/*
 * Runs in the background and stores the archive array, serialized as JSON text, as a User labelled
 * archive through the creating listener's repository.
 */
package com.caltaria.controller.jetpack

import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONArray

class ReadArchiveSaveTask(val listener: ReadArchiveSuccessListener, val gData: JSONArray) : (AnkoAsyncContext<UserRepository>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<UserRepository>): Unit {
        listener.repository.userDao.createUser(User("archive", gData.toString()))
    }
}
