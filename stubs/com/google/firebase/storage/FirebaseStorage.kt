// Stand-in for Firebase Storage, which no registry here serves: objects are files under a
// temporary folder, download URLs are their file:// Uris, and results come through the real Task
// API (listeners on the main thread).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.InputStream
import java.nio.file.Files

class FirebaseStorage private constructor() {

    internal val root: File = Files.createTempDirectory("firebase-storage").toFile()

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {

    private val file = File(storage.root, path)

    fun child(pathString: String) = StorageReference(storage, "$path/$pathString".trim('/'))

    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = File(uri.path ?: "").let {
        if (it.isFile) putBytes(it.readBytes()) else Tasks.forException(StorageException("File $uri does not exist."))
    }

    fun putStream(stream: InputStream) = putBytes(stream.readBytes())

    /**
     * This returns a plain completed Task, while Firebase Storage returns an UploadTask.
     */
    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> {
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
        return Tasks.forResult(UploadTask.TaskSnapshot(bytes.size.toLong()))
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else missing()

    fun delete(): Task<Void> = if (file.delete()) Tasks.forResult<Void>(null) else missing()

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = when {
        !file.isFile -> missing()
        file.length() > maxDownloadSizeBytes ->
            Tasks.forException(StorageException("The maximum allowed size was exceeded."))
        else -> Tasks.forResult(file.readBytes())
    }

    private fun <T> missing(): Task<T> = Tasks.forException(StorageException("Object does not exist at location."))
}

class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val bytesTransferred: Long)
}

class StorageException internal constructor(message: String) : Exception(message)
