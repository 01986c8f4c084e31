// Stand-in for Cloud Firestore (com.google.firebase.firestore): the calls PresenceWriter makes, kept in
// memory in this process; a test reads a document back with document(...).get().result.data.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date

class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, MutableMap<String, Any?>>()

    fun collection(path: String) = CollectionReference(this, path)

    /** Drops every stored document. */
    fun clearPersistence(): Task<Void> {
        // Firestore's clearPersistence clears only the local cache and fails unless the instance
        // is terminated. This one drops every stored document at once.
        synchronized(docs) { docs.clear() }
        return Tasks.forResult(null)
    }

    internal fun write(path: String, data: Map<String, Any?>, merge: Boolean) = synchronized(docs) {
        val doc = if (merge) docs.getOrPut(path) { LinkedHashMap() } else LinkedHashMap<String, Any?>().also { docs[path] = it }
        // A serverTimestamp reads back as java.util.Date here, while Firestore returns
        // com.google.firebase.Timestamp.
        for ((k, v) in data) doc[k] = if (v is FieldValue) Date() else v
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(docs) { docs[path]?.let { LinkedHashMap(it) } }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        db.write(path, data, options.merge)
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.read(path)))
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists() = data != null
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic fun merge() = SetOptions(true)
    }
}

/** serverTimestamp() is stored as the write time (java.util.Date). */
class FieldValue private constructor() {
    companion object {
        @JvmStatic fun serverTimestamp() = FieldValue()
    }
}
