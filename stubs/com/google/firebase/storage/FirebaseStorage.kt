// Stand-in for Cloud Storage for Firebase: putFile copies the picked content's bytes to <app files>/firebase-storage/<bucket>/<path>, reporting progress, and downloadUrl hands back the stored file's file: URI. Tasks complete and listeners run on the main thread.
package com.google.firebase.storage

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

class FirebaseStorage private constructor(internal val bucket: String) {
    val reference: StorageReference get() = StorageReference(this, "")

    fun getReference(location: String) = reference.child(location)

    internal fun file(path: String) = File(appContext().filesDir, "firebase-storage/$bucket/$path")

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val bucket = FirebaseApp.getInstance().options.storageBucket
            check(!bucket.isNullOrEmpty()) { "FirebaseApp was not initialized with a bucket name." }
            return getInstance("gs://$bucket")
        }

        @JvmStatic
        fun getInstance(url: String): FirebaseStorage {
            require(url.lowercase().startsWith("gs://")) { "Please use a gs:// URL for your Firebase Storage bucket." }
            val bucket = url.substring(5).trimEnd('/')
            require(bucket.isNotEmpty() && '/' !in bucket) { "The storage Uri cannot contain a path element." }
            FirebaseApp.getInstance()
            return FirebaseStorage(bucket)
        }

        /** The running application (the one the current test started, under Robolectric); else the default FirebaseApp's context. */
        internal fun appContext(): Context =
            runCatching { Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context? }.getOrNull()
                ?: FirebaseApp.getInstance().applicationContext

        internal fun main(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    fun child(pathString: String): StorageReference {
        require(pathString.isNotEmpty()) { "childName cannot be null or empty" }
        val parts = (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }
        return StorageReference(storage, parts.joinToString("/"))
    }

    fun putFile(uri: Uri) = putFile(uri, StorageMetadata(null))

    /** Copies the bytes now; progress events and the result reach listeners on the main thread. */
    fun putFile(uri: Uri, metadata: StorageMetadata): UploadTask {
        val task = UploadTask()
        val progress = ArrayList<Long>()
        // The copy runs on the calling thread before putFile returns, and all progress events are
        // replayed in one batch afterwards, whereas the real SDK uploads in the background and
        // reports progress as the bytes go out.
        val outcome = runCatching {
            check(path.isNotEmpty()) { "Cannot upload to the root of a bucket." }
            val target = storage.file(path)
            target.parentFile?.mkdirs()
            val partial = File(target.parentFile, target.name + ".part")
            val input = FirebaseStorage.appContext().contentResolver.openInputStream(uri) ?: throw FileNotFoundException("No content at $uri")
            var copied = 0L
            input.use { source ->
                partial.outputStream().use { out ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        copied += read
                        progress += copied
                    }
                }
            }
            if (!partial.renameTo(target)) { target.delete(); check(partial.renameTo(target)) { "Could not store $path" } }
            copied
        }
        // Every failure, a missing input among them, becomes an unknown-error StorageException
        // with no error code, whereas the real exception carries a code such as
        // ERROR_OBJECT_NOT_FOUND.
        FirebaseStorage.main {
            outcome.fold({ total ->
                (progress.ifEmpty { listOf(0L) }).forEach { task.progress(UploadTask.TaskSnapshot(it, total, metadata)) }
                task.source.setResult(UploadTask.TaskSnapshot(total, total, metadata))
            }, { error -> task.source.setException(StorageException("An unknown error occurred, please check the HTTP result code and inner exception for server response.", error)) })
        }
        return task
    }

    val downloadUrl: Task<Uri>
        get() {
            val source = TaskCompletionSource<Uri>()
            val file = storage.file(path)
            val exists = path.isNotEmpty() && file.isFile
            FirebaseStorage.main {
                if (exists) source.setResult(Uri.fromFile(file)) else source.setException(StorageException("Object does not exist at location.", null))
            }
            return source.task
        }
}

/**
 * Only the content type is kept, whereas the real StorageMetadata.Builder also sets cache control,
 * content encoding, custom metadata and more.
 */
class StorageMetadata internal constructor(internal val contentType: String?) {
    class Builder {
        private var contentType: String? = null

        fun setContentType(contentType: String?) = apply { this.contentType = contentType }

        fun build() = StorageMetadata(contentType)
    }
}

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}

class StorageException internal constructor(message: String, cause: Throwable?) : FirebaseException(message) {
    init { if (cause != null) initCause(cause) }
}

/** An upload in progress: a Task of its final TaskSnapshot that also reports progress. */
class UploadTask internal constructor() : Task<UploadTask.TaskSnapshot>() {
    /**
     * The real TaskSnapshot also exposes getMetadata(), getStorage() and the upload session URI,
     * but here the metadata is internal.
     */
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long, internal val metadata: StorageMetadata)

    /**
     * Nothing ever cancels this source and there is no pause, resume or cancel, so canceled
     * listeners never run, unlike the real UploadTask, which supports all three.
     */
    internal val source = TaskCompletionSource<TaskSnapshot>()
    private val task get() = source.task
    private val progressListeners = CopyOnWriteArrayList<OnProgressListener<in TaskSnapshot>>()

    internal fun progress(snapshot: TaskSnapshot) = progressListeners.forEach { it.onProgress(snapshot) }

    fun addOnProgressListener(listener: OnProgressListener<in TaskSnapshot>) = apply { progressListeners += listener }

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(activity, listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(executor, listener) }
    override fun addOnFailureListener(listener: OnFailureListener) = apply { task.addOnFailureListener(listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = apply { task.addOnFailureListener(activity, listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) = apply { task.addOnFailureListener(executor, listener) }
    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>) = apply { task.addOnCompleteListener(listener) }
    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TaskSnapshot>) = apply { task.addOnCompleteListener(activity, listener) }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>) = apply { task.addOnCompleteListener(executor, listener) }
    override fun addOnCanceledListener(listener: OnCanceledListener) = apply { task.addOnCanceledListener(listener) }
    override fun addOnCanceledListener(activity: Activity, listener: OnCanceledListener) = apply { task.addOnCanceledListener(activity, listener) }
    override fun addOnCanceledListener(executor: Executor, listener: OnCanceledListener) = apply { task.addOnCanceledListener(executor, listener) }
    override fun <R> continueWith(continuation: Continuation<TaskSnapshot, R>): Task<R> = task.continueWith(continuation)
    override fun <R> continueWith(executor: Executor, continuation: Continuation<TaskSnapshot, R>): Task<R> = task.continueWith(executor, continuation)
    override fun <R> continueWithTask(continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> = task.continueWithTask(continuation)
    override fun <R> continueWithTask(executor: Executor, continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> = task.continueWithTask(executor, continuation)
    override fun <R> onSuccessTask(continuation: SuccessContinuation<TaskSnapshot, R>): Task<R> = task.onSuccessTask(continuation)
    override fun <R> onSuccessTask(executor: Executor, continuation: SuccessContinuation<TaskSnapshot, R>): Task<R> = task.onSuccessTask(executor, continuation)
    override fun getException(): Exception? = task.exception
    override fun getResult(): TaskSnapshot = task.result
    override fun <X : Throwable> getResult(exceptionType: Class<X>): TaskSnapshot = task.getResult(exceptionType)
    override fun isCanceled() = task.isCanceled
    override fun isComplete() = task.isComplete
    override fun isSuccessful() = task.isSuccessful
}
