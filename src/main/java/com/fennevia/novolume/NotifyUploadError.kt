package com.fennevia.novolume

import android.widget.Toast

private fun MainPresets.notifyUploadError(e: Exception) {
    // Shows the exception message as is, which may be null.
    Toast.makeText(activity, "Error during upload: ${e.message}", Toast.LENGTH_LONG).show()
}
