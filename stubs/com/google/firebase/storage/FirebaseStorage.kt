// Stand-in for Cloud Storage for Firebase (FirebaseStorage, StorageReference), because no Firebase
// artifact is served here. It is a small in-process file store: putFile() reads the bytes of a file://
// Uri and keeps them under "gs://<bucket>/<path>"; downloadUrl gives an https URL of the real download
// URL's shape that getReferenceFromUrl() maps back to the same bytes (gs:// URLs are accepted too);
// getFile() and getStream() return the stored bytes. Reading a path that was never written fails.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

class FirebaseStorage internal constructor() {
    internal val objects = ConcurrentHashMap<String, ByteArray>()

    val reference: StorageReference
        get() = StorageReference(this, DEFAULT_BUCKET, "")

    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val gs = Regex("^gs://([^/]+)/?(.*)$").find(fullUrl)
        val https = Regex("^https://firebasestorage\\.googleapis\\.com/v0/b/([^/]+)/o/([^?]*)").find(fullUrl)
        return when {
            gs != null -> StorageReference(this, gs.groupValues[1], gs.groupValues[2])
            https != null -> StorageReference(this, https.groupValues[1], Uri.decode(https.groupValues[2]))
            else -> throw IllegalArgumentException("Not a Firebase Storage URL: $fullUrl")
        }
    }

    internal fun reset() {
        objects.clear()
    }

    internal companion object {
        const val DEFAULT_BUCKET = "volume-dial.appspot.com"
        val instance = FirebaseStorage()
    }
}

class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    private val bucket: String,
    path: String,
) {
    private val path = path.split('/').filter { it.isNotEmpty() }.joinToString("/")
    private val key get() = "gs://$bucket/$path"

    fun child(pathString: String): StorageReference = StorageReference(storage, bucket, "$path/$pathString")

    fun putFile(uri: Uri): UploadTask = UploadTask(attempt {
        require(uri.scheme == "file") { "Only file:// Uris can be uploaded here: $uri" }
        storage.objects[key] = File(requireNotNull(uri.path)).readBytes()
        UploadTask.TaskSnapshot()
    })

    val downloadUrl: Task<Uri>
        get() = attempt {
            stored()
            Uri.parse("https://firebasestorage.googleapis.com/v0/b/$bucket/o/${Uri.encode(path)}?alt=media")
        }

    fun getFile(destinationFile: File): FileDownloadTask = FileDownloadTask(attempt {
        destinationFile.writeBytes(stored())
        FileDownloadTask.TaskSnapshot()
    })

    fun getStream(): StreamDownloadTask = StreamDownloadTask(attempt {
        StreamDownloadTask.TaskSnapshot(ByteArrayInputStream(stored()))
    })

    override fun toString(): String = key

    /**
     * A missing object fails with FileNotFoundException here, whereas Firebase Storage fails with
     * a StorageException.
     */
    private fun stored(): ByteArray = storage.objects[key] ?: throw FileNotFoundException("Object does not exist at location: $key")

    private fun <T> attempt(block: () -> T): Task<T> =
        try {
            Tasks.forResult(block())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}
