/*
 * Chains a storage upload to a download URL request. When the upload failed with an exception,
 * that exception is rethrown so the continued task fails with it. Otherwise the reference's
 * downloadUrl task is returned for the next stage.
 */
package com.caltaria.controller.jetpack

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import android.net.Uri

class UpdateTemplate2Continuation(
    private val ref: StorageReference
) : Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri> {
        if (!task.isSuccessful) {
            task.exception?.let {
                throw it
            }
        }
        // Continue with the task to get the download URL
        return ref.downloadUrl
    }

}
