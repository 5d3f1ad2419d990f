// Stand-in for Cloud Firestore (FirebaseFirestore, CollectionReference, Query, DocumentReference,
// DocumentSnapshot, QuerySnapshot), because no Firebase artifact is served here. It is a small
// in-process database: set() stores a copy of the map under collection and document id, and get()
// returns what was stored. Queries list a collection's documents in id order, optionally filtered by
// whereEqualTo. Nothing is preloaded; values are kept as given (no conversion of Int to Long etc.).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    private val collections = ConcurrentHashMap<String, ConcurrentHashMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun documents(collectionPath: String): ConcurrentHashMap<String, Map<String, Any?>> =
        collections.getOrPut(collectionPath) { ConcurrentHashMap() }

    internal fun reset() {
        collections.clear()
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>,
) {
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to value))

    fun get(): Task<QuerySnapshot> {
        // Values are matched with equals(), so an Int 1 matches neither a stored Long 1 nor 1.0,
        // although Firestore compares numbers by value.
        val matching = firestore.documents(collectionPath).entries
            .sortedBy { it.key }
            .filter { (_, data) -> filters.all { (field, value) -> data.containsKey(field) && data[field] == value } }
            .map { (id, data) -> DocumentSnapshot(id, data) }
        return Tasks.forResult(QuerySnapshot(matching))
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, collectionPath: String) :
    Query(firestore, collectionPath, emptyList()) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, collectionPath, documentPath)
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val id: String,
) {
    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(id, firestore.documents(collectionPath)[id]))

    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.documents(collectionPath)[id] = data.toMap()
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    /**
     * A field of another type gives null here, whereas Firestore's getString and getBoolean throw.
     */
    fun getString(field: String): String? = data?.get(field) as? String

    fun getBoolean(field: String): Boolean? = data?.get(field) as? Boolean
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
