// Stand-in for Firebase Authentication (FirebaseAuth, FirebaseUser, AuthResult), because no Firebase
// artifact is served here. It only does anonymous sign-in: there is no current user until
// signInAnonymously() is called, then the user has a random uid that is the same for the whole process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth internal constructor() {
    private val anonymousUid = UUID.randomUUID().toString()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        // The uid stays the same after reset(), whereas Firebase creates a new anonymous user with
        // a new uid after sign-out.
        currentUser = currentUser ?: FirebaseUser(anonymousUid)
        return Tasks.forResult(AuthResult())
    }

    internal fun reset() {
        currentUser = null
    }

    internal companion object {
        val instance = FirebaseAuth()
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor()
