// Stand-in for Firebase's com.google.firebase.ktx.Firebase, because no Firebase artifact is served
// here. It is only the receiver for the Firebase.auth and Firebase.storage extensions, plus a reset
// that tests may call to clear the in-process auth, Firestore and Storage state between tests.
package com.google.firebase.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

object Firebase {
    internal fun reset() {
        FirebaseAuth.instance.reset()
        FirebaseFirestore.getInstance().reset()
        FirebaseStorage.instance.reset()
    }
}
