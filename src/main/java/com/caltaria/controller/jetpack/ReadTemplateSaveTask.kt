/*
 * Runs in the background and stores the listener's whole result object, status included, as JSON
 * text in a User labelled template.
 */
package com.caltaria.controller.jetpack

import org.jetbrains.anko.AnkoAsyncContext

class ReadTemplateSaveTask(val listener: ReadTemplateSuccessListener) : (AnkoAsyncContext<UserRepository>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<UserRepository>): Unit {
        // mData is read when the task runs, not when the task is created, so any later changes to
        // it are included.
        listener.repository.userDao.createUser(User("template", listener.mData.toString()))
    }
}
