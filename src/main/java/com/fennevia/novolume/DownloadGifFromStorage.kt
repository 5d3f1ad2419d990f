package com.fennevia.novolume

import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StreamDownloadTask
import kotlinx.coroutines.tasks.await
import java.io.File
import java.io.FileOutputStream

// Downloads the GIF content from the provided Firebase Storage reference and writes it to localFile
private suspend fun downloadGifFromStorage(storageRef: StorageReference, localFile: File): Long {
    // The whole stream task is awaited first, so a failed download throws here before localFile is
    // opened or truncated.
    val bytes: StreamDownloadTask.TaskSnapshot = storageRef.getStream().await()
    // Returns the number of bytes copied; use closes the output file even if the copy throws.
    return FileOutputStream(localFile).use { output ->
        bytes.stream.copyTo(output)
    }
}
