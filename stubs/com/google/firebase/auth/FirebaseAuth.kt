// Stand-in for Firebase Auth, which no registry here serves: accounts live in memory, passwords are
// checked, and results come through the real Task API (listeners on the main thread).
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * The returned task is already complete, while Firebase Auth completes it only after a server
     * reply.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        when {
            !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> failure("The email address is badly formatted.")
            password.length < 6 -> failure("The given password is invalid. [ Password should be at least 6 characters ]")
            accounts.containsKey(email) -> failure("The email address is already in use by another account.")
            else -> {
                val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email)
                accounts[email] = Account(user, password)
                signIn(user)
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        val account = accounts[email]
        when {
            account == null -> failure("There is no user record corresponding to this identifier. The user may have been deleted.")
            account.password != password -> failure("The password is invalid or the user does not have a password.")
            else -> signIn(account.user)
        }
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(accounts) {
        if (accounts.containsKey(email)) Tasks.forResult<Void>(null)
        else failure("There is no user record corresponding to this identifier. The user may have been deleted.")
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    /**
     * Every failure is a plain FirebaseAuthException here, while Firebase Auth raises subclasses
     * such as FirebaseAuthUserCollisionException.
     */
    private fun <T> failure(message: String): Task<T> = Tasks.forException(FirebaseAuthException(message))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String) {
    /**
     * Both fields are fixed at null here, whatever the account.
     */
    val displayName: String? = null
    val photoUrl: Uri? = null
}

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuthException internal constructor(message: String) : Exception(message)
