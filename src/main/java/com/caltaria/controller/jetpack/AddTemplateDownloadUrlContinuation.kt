package com.caltaria.controller.jetpack

import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

/**
 * Continuation of Firebase to add template task.
 */
class AddTemplateDownloadUrlContinuation(val ref: StorageReference) : Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    /**
     * Rethrowing makes the chained task fail with the upload's own exception, so the download URL
     * is only requested after a successful upload.
     */
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri> {
        if (!task.isSuccessful) {
            task.exception?.let { throw it }
        }

        // Continue with the task to get the download URL
        return ref.downloadUrl
    }
}
