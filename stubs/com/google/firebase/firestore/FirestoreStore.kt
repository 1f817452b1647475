// Stand-in for the Cloud Firestore backend: one in-memory document database for the whole app process that stores documents by path, applies writes all or nothing (FieldValue resolved at commit), runs queries (filter, order, limit) and pushes changes to snapshot listeners on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap

internal sealed class Write(val path: String) {
    class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : Write(path)
    class Update(path: String, val data: Map<String, Any?>) : Write(path)
    class Delete(path: String) : Write(path)
}

internal object Store {
    /** Document path -> fields. Stored maps are never changed in place; every write builds new ones. */
    val docs = TreeMap<String, Map<String, Any?>>()
    val watches = ArrayList<Watch>()
    private val MISSING = Any()

    fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Runs [block] now, under the store lock, and completes the returned task on the main thread. */
    fun <T> deliver(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        // Unlike the real client, which reaches the backend asynchronously, the block runs at once
        // on the calling thread before the task is returned; only completion waits for the main
        // looper.
        val outcome = try { Result.success(synchronized(this) { block() }) } catch (e: Exception) { Result.failure(e) }
        onMain { outcome.fold({ source.setResult(it) }, { source.setException(it as Exception) }) }
        return source.task
    }

    @Suppress("UNCHECKED_CAST")
    fun commit(firestore: FirebaseFirestore, writes: List<Write>) = synchronized(this) {
        val now = Timestamp.now()
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        fun current(path: String) = if (staged.containsKey(path)) staged[path] else docs[path]
        for (write in writes) {
            staged[write.path] = when (write) {
                is Write.Set -> if (write.merge) merge(current(write.path) ?: emptyMap(), write.data, now) else resolve(write.data, null, now) as Map<String, Any?>
                is Write.Update -> {
                    val old = current(write.path) ?: throw FirebaseFirestoreException(
                        "No document to update: projects/${firestore.app.options.projectId}/databases/(default)/documents/${write.path}",
                        FirebaseFirestoreException.Code.NOT_FOUND
                    )
                    // Update keys are stored as literal field names here, so "a.b" becomes a
                    // top-level key, whereas the real update() reads a dotted key as a field path
                    // and writes the nested field.
                    LinkedHashMap(old).apply { write.data.forEach { (k, v) -> put(k, resolve(v, old[k], now)) } }
                }
                is Write.Delete -> null
            }
        }
        staged.forEach { (path, fields) -> if (fields == null) docs.remove(path) else docs[path] = fields }
        watches.toList().forEach { it.refresh(false) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun merge(old: Map<String, Any?>, new: Map<String, Any?>, now: Timestamp): Map<String, Any?> {
        val out = LinkedHashMap(old)
        new.forEach { (k, v) ->
            val before = old[k]
            out[k] = if (v is Map<*, *> && before is Map<*, *>) merge(before as Map<String, Any?>, v as Map<String, Any?>, now) else resolve(v, before, now)
        }
        return out
    }

    /** Replaces FieldValue sentinels by their values, [old] being the field's value before the write. */
    @Suppress("UNCHECKED_CAST")
    private fun resolve(value: Any?, old: Any?, now: Timestamp): Any? = when (value) {
        is FieldValue.ServerTimestamp -> now
        is FieldValue.Increment -> when {
            old is Long -> try { Math.addExact(old, value.by) } catch (e: ArithmeticException) { if (value.by > 0) Long.MAX_VALUE else Long.MIN_VALUE }
            old is Double -> old + value.by
            else -> value.by
        }
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply {
            (value as Map<String, Any?>).forEach { (k, v) -> put(k, resolve(v, (old as? Map<*, *>)?.get(k), now)) }
        }
        else -> value
    }

    /** Turns a caller's value into a stored one: whole numbers to Long, Float to Double, Date to Timestamp, enums to names, objects to maps. */
    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Timestamp, is DocumentReference, is FieldValue -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Double, is Float -> (value as Number).toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply {
            value.forEach { (k, v) -> put(k as? String ?: throw IllegalArgumentException("Invalid data. Map keys must be strings, found $k"), encode(v)) }
        }
        is Collection<*> -> value.map { encode(it) }
        is Array<*> -> throw IllegalArgumentException("Invalid data. Serializing Arrays is not supported, please use Lists instead")
        is Char -> throw IllegalArgumentException("Invalid data. Characters are not supported, please use Strings")
        else -> BeanMapper.serialize(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun encodeDocument(data: Any): Map<String, Any?> {
        if (data !is Map<*, *> && (data is Collection<*> || data is Array<*> || data is String || data is Number || data is Boolean)) {
            throw IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: ${data.javaClass.name}")
        }
        return encode(data) as Map<String, Any?>
    }

    /** A deep copy in plain HashMaps and ArrayLists, so readers cannot change stored data. */
    fun plain(value: Any?): Any? = when (value) {
        is Map<*, *> -> HashMap<String, Any?>().apply { value.forEach { (k, v) -> put(k as String, plain(v)) } }
        is List<*> -> value.mapTo(ArrayList()) { plain(it) }
        else -> value
    }

    /** Reads a field, following dots into nested maps; MISSING when absent. */
    fun field(fields: Map<String, Any?>, path: String): Any? {
        // A literal key containing dots wins here, whereas the real SDK always splits a dotted
        // string into nested segments and reaches a literal dotted name only through FieldPath.of.
        if (fields.containsKey(path)) return fields[path]
        var at: Any? = fields
        for (part in path.split('.')) {
            val map = at as? Map<*, *> ?: return MISSING
            if (!map.containsKey(part)) return MISSING
            at = map[part]
        }
        return at
    }

    fun has(fields: Map<String, Any?>, path: String) = field(fields, path) !== MISSING

    fun valueOrNull(fields: Map<String, Any?>, path: String) = field(fields, path).takeIf { it !== MISSING }

    /**
     * Other kinds, such as Blob or GeoPoint, fall to the last rank here, whereas Firestore places
     * bytes after strings and geo points after references.
     */
    private fun rank(v: Any?) = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is DocumentReference -> 6
        is List<*> -> 8
        is Map<*, *> -> 9
        else -> 10
    }

    /** Firestore's value order: null < booleans < numbers < timestamps < strings < references < arrays < maps. */
    fun compare(a: Any?, b: Any?): Int {
        val byType = rank(a).compareTo(rank(b))
        if (byType != 0) return byType
        // Double.compareTo puts NaN above every number and String.compareTo orders by UTF-16
        // units, whereas Firestore sorts NaN below all numbers and orders strings by their UTF-8
        // bytes.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is List<*> -> {
                val other = b as List<*>
                for (i in 0 until minOf(a.size, other.size)) compare(a[i], other[i]).let { if (it != 0) return it }
                a.size.compareTo(other.size)
            }
            is Map<*, *> -> {
                val x = a.entries.sortedBy { it.key as String }
                val y = (b as Map<*, *>).entries.sortedBy { it.key as String }
                for (i in 0 until minOf(x.size, y.size)) {
                    (x[i].key as String).compareTo(y[i].key as String).let { if (it != 0) return it }
                    compare(x[i].value, y[i].value).let { if (it != 0) return it }
                }
                x.size.compareTo(y.size)
            }
            else -> 0
        }
    }
}

internal abstract class Watch : ListenerRegistration {
    @Volatile var removed = false

    override fun remove() {
        removed = true
        synchronized(Store) { Store.watches.remove(this) }
    }

    /** Called under the store lock; posts an event when the watched data changed (always when [initial]). */
    abstract fun refresh(initial: Boolean)

    fun start(): ListenerRegistration = synchronized(Store) {
        Store.watches.add(this)
        refresh(true)
        this
    }
}

internal class DocumentWatch(private val ref: DocumentReference, private val listener: EventListener<DocumentSnapshot>) : Watch() {
    private var last: Map<String, Any?>? = null

    override fun refresh(initial: Boolean) {
        val now = Store.docs[ref.path]
        if (!initial && now == last) return
        last = now
        val snapshot = DocumentSnapshot(ref, now)
        Store.onMain { if (!removed) listener.onEvent(snapshot, null) }
    }
}

internal class QueryWatch(private val query: Query, private val listener: EventListener<QuerySnapshot>) : Watch() {
    private var last: List<Pair<String, Map<String, Any?>>> = emptyList()

    override fun refresh(initial: Boolean) {
        val now = query.run()
        if (!initial && now == last) return
        val snapshot = query.snapshot(now, last)
        last = now
        Store.onMain { if (!removed) listener.onEvent(snapshot, null) }
    }
}
