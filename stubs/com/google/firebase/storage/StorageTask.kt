// Stand-in for Cloud Storage for Firebase's task types (StorageTask, UploadTask, FileDownloadTask,
// StreamDownloadTask), because no Firebase artifact is served here. Each is a gms Task that passes
// every call on to an already finished Task made by StorageReference; the listener and continuation
// methods hand the outer task to callbacks. The snapshots carry only what the app reads.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import java.io.InputStream
import java.util.concurrent.Executor

/**
 * Each task is already finished when it is returned and has no pause(), resume() or cancel(),
 * unlike Firebase Storage tasks, which run in the background and offer all three.
 */
open class StorageTask<T> internal constructor(private val inner: Task<T>) : Task<T>() {
    override fun isComplete(): Boolean = inner.isComplete
    override fun isSuccessful(): Boolean = inner.isSuccessful
    override fun isCanceled(): Boolean = inner.isCanceled
    override fun getResult(): T = inner.result
    override fun <X : Throwable> getResult(exceptionType: Class<X>): T = inner.getResult(exceptionType)
    override fun getException(): Exception? = inner.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in T>) = apply { inner.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in T>) = apply { inner.addOnSuccessListener(executor, listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>) = apply { inner.addOnSuccessListener(activity, listener) }
    override fun addOnFailureListener(listener: OnFailureListener) = apply { inner.addOnFailureListener(listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) = apply { inner.addOnFailureListener(executor, listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = apply { inner.addOnFailureListener(activity, listener) }
    override fun addOnCanceledListener(listener: OnCanceledListener) = apply { inner.addOnCanceledListener(listener) }
    override fun addOnCanceledListener(executor: Executor, listener: OnCanceledListener) = apply { inner.addOnCanceledListener(executor, listener) }
    override fun addOnCanceledListener(activity: Activity, listener: OnCanceledListener) = apply { inner.addOnCanceledListener(activity, listener) }
    override fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { inner.addOnCompleteListener { listener.onComplete(this) } }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>) = apply { inner.addOnCompleteListener(executor) { listener.onComplete(this) } }
    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>) = apply { inner.addOnCompleteListener(activity) { listener.onComplete(this) } }

    override fun <R> continueWith(continuation: Continuation<T, R>): Task<R> = inner.continueWith { continuation.then(this) }
    override fun <R> continueWith(executor: Executor, continuation: Continuation<T, R>): Task<R> = inner.continueWith(executor) { continuation.then(this) }
    override fun <R> continueWithTask(continuation: Continuation<T, Task<R>>): Task<R> = inner.continueWithTask { continuation.then(this) }
    override fun <R> continueWithTask(executor: Executor, continuation: Continuation<T, Task<R>>): Task<R> = inner.continueWithTask(executor) { continuation.then(this) }
    override fun <R> onSuccessTask(continuation: SuccessContinuation<T, R>): Task<R> = inner.onSuccessTask(continuation)
    override fun <R> onSuccessTask(executor: Executor, continuation: SuccessContinuation<T, R>): Task<R> = inner.onSuccessTask(executor, continuation)
}

class UploadTask internal constructor(inner: Task<TaskSnapshot>) : StorageTask<UploadTask.TaskSnapshot>(inner) {
    class TaskSnapshot internal constructor()
}

class FileDownloadTask internal constructor(inner: Task<TaskSnapshot>) : StorageTask<FileDownloadTask.TaskSnapshot>(inner) {
    class TaskSnapshot internal constructor()
}

class StreamDownloadTask internal constructor(inner: Task<TaskSnapshot>) : StorageTask<StreamDownloadTask.TaskSnapshot>(inner) {
    class TaskSnapshot internal constructor(val stream: InputStream)
}
