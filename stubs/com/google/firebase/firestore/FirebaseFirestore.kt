// Stand-in for the Cloud Firestore client (com.google.firebase.firestore): the references, queries, snapshots, transactions, batches and listeners the app calls, working on the in-memory Store of this process; tasks complete and listeners fire on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.security.SecureRandom

class FirebaseFirestore private constructor(val app: FirebaseApp) {
    fun collection(collectionPath: String) = CollectionReference(this, path("", collectionPath, document = false))

    fun batch() = WriteBatch(this)

    /** Runs [updateFunction] at once under the store lock and commits its writes all or nothing; an exception it throws fails the task. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult?> = Store.deliver<TResult?> {
        // The function runs exactly once, whereas Firestore may call it again when documents it
        // read change before the commit.
        val transaction = Transaction(this)
        val result = updateFunction.apply(transaction)
        Store.commit(this, transaction.writes)
        result
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app === app } ?: FirebaseFirestore(app).also { instance = it }
        }

        /** Stand-in only (tests): forgets every document and listener. */
        @JvmStatic
        fun reset() = synchronized(Store) {
            Store.docs.clear()
            Store.watches.toList().forEach { it.removed = true }
            Store.watches.clear()
        }

        internal fun path(base: String, relative: String, document: Boolean): String {
            require(relative.isNotEmpty()) { "Provided ${if (document) "document" else "collection"} path must not be empty." }
            require(relative.split('/').none { it.isEmpty() }) { "Invalid path ($relative). Paths must not contain // in them." }
            val full = if (base.isEmpty()) relative else "$base/$relative"
            val segments = full.split('/').size
            if (document) require(segments % 2 == 0) { "Invalid document reference. Document references must have an even number of segments, but $full has $segments" }
            else require(segments % 2 == 1) { "Invalid collection reference. Collection references must have an odd number of segments, but $full has $segments" }
            return full
        }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun with(filter: ((Map<String, Any?>) -> Boolean)? = null, order: Pair<String, Direction>? = null, limit: Long = this.limit) =
        Query(firestore, path, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit)

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = Store.encode(value)
        return with({ Store.has(it, field) && Store.compare(Store.valueOrNull(it, field), wanted) == 0 })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = Store.encode(value)
        return with({ (Store.valueOrNull(it, field) as? List<*>)?.any { item -> Store.compare(item, wanted) == 0 } == true })
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = with(order = field to direction)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return with(limit = limit)
    }

    fun get(): Task<QuerySnapshot> = Store.deliver { snapshot(run(), emptyList()) }

    /**
     * The source is ignored; reads always come from the in-memory store.
     */
    fun get(source: Source): Task<QuerySnapshot> = get()

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = QueryWatch(this, listener).start()

    /** The matching documents of this collection in query order (call under the store lock). */
    internal fun run(): List<Pair<String, Map<String, Any?>>> {
        val prefix = "$path/"
        val rows = Store.docs.subMap(prefix, prefix + '\uffff').entries
            .filter { it.key.indexOf('/', prefix.length) < 0 }
            .filter { row -> filters.all { it(row.value) } && orders.all { Store.has(row.value, it.first) } }
            .map { it.key to it.value }
        val lastDirection = orders.lastOrNull()?.second ?: Direction.ASCENDING
        val sorted = rows.sortedWith { a, b ->
            for ((field, direction) in orders) {
                val c = Store.compare(Store.valueOrNull(a.second, field), Store.valueOrNull(b.second, field))
                if (c != 0) return@sortedWith if (direction == Direction.DESCENDING) -c else c
            }
            val c = a.first.compareTo(b.first)
            if (lastDirection == Direction.DESCENDING) -c else c
        }
        return if (sorted.size > limit) sorted.take(limit.toInt()) else sorted
    }

    internal fun snapshot(now: List<Pair<String, Map<String, Any?>>>, before: List<Pair<String, Map<String, Any?>>>): QuerySnapshot {
        fun doc(row: Pair<String, Map<String, Any?>>) = QueryDocumentSnapshot(DocumentReference(firestore, row.first), row.second)
        val old = before.toMap()
        val current = now.toMap()
        val changes = before.filter { it.first !in current }.map { DocumentChange(DocumentChange.Type.REMOVED, doc(it)) } +
            now.mapNotNull { row ->
                when {
                    !old.containsKey(row.first) -> DocumentChange(DocumentChange.Type.ADDED, doc(row))
                    old[row.first] != row.second -> DocumentChange(DocumentChange.Type.MODIFIED, doc(row))
                    else -> null
                }
            }
        return QuerySnapshot(now.map(::doc), changes)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(): DocumentReference = document(String(CharArray(20) { AUTO_ID_CHARS[random.nextInt(AUTO_ID_CHARS.length)] }))

    private companion object {
        const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }

    fun document(documentPath: String) = DocumentReference(firestore, FirebaseFirestore.path(path, documentPath, document = true))

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val fields = Store.encodeDocument(data)
        return Store.deliver {
            Store.commit(firestore, listOf(Write.Set(ref.path, fields, merge = false)))
            ref
        }
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, FirebaseFirestore.path(path, collectionPath, document = false))

    private fun write(write: Write): Task<Void> = Store.deliver<Void> {
        Store.commit(firestore, listOf(write))
        null
    }

    fun set(data: Any) = write(Write.Set(path, Store.encodeDocument(data), merge = false))

    fun set(data: Any, options: SetOptions) = write(Write.Set(path, Store.encodeDocument(data), options.merge))

    @Suppress("UNCHECKED_CAST")
    fun update(data: Map<String, Any?>) = write(Write.Update(path, Store.encode(data) as Map<String, Any?>))

    fun update(field: String, value: Any?) = update(mapOf(field to value))

    fun delete() = write(Write.Delete(path))

    fun get(): Task<DocumentSnapshot> = Store.deliver { DocumentSnapshot(this, Store.docs[path]) }

    fun get(source: Source): Task<DocumentSnapshot> = get()

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = DocumentWatch(this, listener).start()

    /**
     * Equal by path alone; Firestore's DocumentReference also requires the same FirebaseFirestore
     * instance.
     */
    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "DocumentReference($path)"
}

open class DocumentSnapshot internal constructor(private val ref: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = ref.id

    val reference: DocumentReference get() = ref

    fun exists() = fields != null

    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>? get() = fields?.let { Store.plain(it) as Map<String, Any> }

    fun get(field: String): Any? = fields?.let { Store.plain(Store.valueOrNull(it, field)) }

    private fun <T> typed(field: String, type: Class<T>): T? {
        val value = get(field) ?: return null
        if (!type.isInstance(value)) throw RuntimeException("Field '$field' is not a ${type.name}")
        return type.cast(value)
    }

    fun getString(field: String): String? = typed(field, String::class.java)

    fun getBoolean(field: String): Boolean? = typed(field, Boolean::class.javaObjectType)

    fun getLong(field: String): Long? = typed(field, Number::class.java)?.toLong()

    fun getTimestamp(field: String): Timestamp? = typed(field, Timestamp::class.java)

    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { BeanMapper.toObject(it, valueType, ref) }

    override fun toString() = "DocumentSnapshot(${ref.path}, $fields)"
}

class QueryDocumentSnapshot internal constructor(ref: DocumentReference, fields: Map<String, Any?>) : DocumentSnapshot(ref, fields) {
    override val data: Map<String, Any> get() = super.data!!

    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>, val documentChanges: List<DocumentChange>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs

    val isEmpty: Boolean get() = docs.isEmpty()

    fun size() = docs.size

    override fun iterator() = docs.iterator()
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    fun interface Function<TResult> {
        @Throws(FirebaseFirestoreException::class)
        fun apply(transaction: Transaction): TResult?
    }

    internal val writes = ArrayList<Write>()

    private fun add(write: Write) = apply { writes += write }

    @Throws(FirebaseFirestoreException::class)
    fun get(documentRef: DocumentReference): DocumentSnapshot {
        if (writes.isNotEmpty()) throw FirebaseFirestoreException(
            "Firestore transactions require all reads to be executed before all writes.", FirebaseFirestoreException.Code.INVALID_ARGUMENT
        )
        return synchronized(Store) { DocumentSnapshot(documentRef, Store.docs[documentRef.path]) }
    }

    fun set(documentRef: DocumentReference, data: Any) = add(Write.Set(documentRef.path, Store.encodeDocument(data), merge = false))

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions) = add(Write.Set(documentRef.path, Store.encodeDocument(data), options.merge))

    @Suppress("UNCHECKED_CAST")
    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = add(Write.Update(documentRef.path, Store.encode(data) as Map<String, Any?>))

    fun update(documentRef: DocumentReference, field: String, value: Any?) = update(documentRef, mapOf(field to value))

    fun delete(documentRef: DocumentReference) = add(Write.Delete(documentRef.path))
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()
    private var committed = false

    private fun add(write: Write) = apply {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes += write
    }

    fun set(documentRef: DocumentReference, data: Any) = add(Write.Set(documentRef.path, Store.encodeDocument(data), merge = false))

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions) = add(Write.Set(documentRef.path, Store.encodeDocument(data), options.merge))

    @Suppress("UNCHECKED_CAST")
    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = add(Write.Update(documentRef.path, Store.encode(data) as Map<String, Any?>))

    fun update(documentRef: DocumentReference, field: String, value: Any?) = update(documentRef, mapOf(field to value))

    fun delete(documentRef: DocumentReference) = add(Write.Delete(documentRef.path))

    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return Store.deliver<Void> {
            if (writes.size > 500) throw FirebaseFirestoreException("maximum 500 writes allowed per request", FirebaseFirestoreException.Code.INVALID_ARGUMENT)
            Store.commit(firestore, writes)
            null
        }
    }
}

abstract class FieldValue internal constructor() {
    internal object ServerTimestamp : FieldValue()
    internal class Increment(val by: Long) : FieldValue()

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic fun increment(l: Long): FieldValue = Increment(l)
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        @JvmStatic fun merge() = MERGE
    }
}

enum class Source { SERVER }

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND }
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class DocumentId
