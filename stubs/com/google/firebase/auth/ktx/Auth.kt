// Stand-in for Firebase's com.google.firebase.auth.ktx.auth extension, because no Firebase artifact is
// served here. It returns the single in-process FirebaseAuth stand-in.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.instance
