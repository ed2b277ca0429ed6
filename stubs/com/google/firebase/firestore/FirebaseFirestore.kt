// Stand-in for Cloud Firestore, which no registry here serves: documents are kept in memory by
// path, and results come through the real Task API (listeners on the main thread).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {

    internal val documents = ConcurrentHashMap<String, Map<String, Any?>>()

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    fun document(id: String) = DocumentReference(firestore, "$path/$id")

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(
        firestore.documents.entries.filter { it.key.substringBeforeLast('/') == path }.sortedBy { it.key }
            .map { QueryDocumentSnapshot(it.key.substringAfterLast('/'), it.value) }))
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    fun collection(id: String) = CollectionReference(firestore, "$path/$id")

    fun set(data: Map<String, Any?>): Task<Void> {
        // Values are kept as given, so an Int reads back as an Int, while Firestore returns
        // integers as Long.
        firestore.documents[path] = HashMap(data)
        return Tasks.forResult<Void>(null)
    }

    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(path.substringAfterLast('/'), firestore.documents[path]))

    fun delete(): Task<Void> {
        firestore.documents.remove(path)
        return Tasks.forResult<Void>(null)
    }
}

open class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {

    fun exists() = data != null

    /**
     * A dotted name is looked up here as one literal key, while Firestore reads it as a path into
     * nested maps.
     */
    fun get(field: String) = data?.get(field)

    fun getString(field: String) = get(field) as String?
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    override fun iterator() = documents.iterator()
}
