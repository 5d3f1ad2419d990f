// Stand-in for Firebase's com.google.firebase.storage.ktx.storage extension, because no Firebase
// artifact is served here. It returns the single in-process FirebaseStorage stand-in.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.instance
