// Stand-in for Firebase Authentication (email and password only): in-memory accounts for the app process; create account, sign in with the right password, sign out, current user, auth state listeners, unsigned JWT-shaped ID tokens carrying the account's claims, and password reset mails recorded instead of sent. Tasks complete and listeners run on the main thread.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** One stored account. [customClaims] are what an admin would set on the server (empty unless a test sets them). */
    class Account internal constructor(val uid: String, val email: String, internal val password: String) {
        var displayName: String? = null
        var photoUrl: Uri? = null
        var isEmailVerified = false
        val customClaims: MutableMap<String, Any> = ConcurrentHashMap()
        internal var token: GetTokenResult? = null
    }

    /** Stand-in only: accounts by lower-case email. */
    val accounts: MutableMap<String, Account> = ConcurrentHashMap()

    /** Stand-in only: every address a password reset mail was requested for, in order. */
    val passwordResetEmails: MutableList<String> = CopyOnWriteArrayList()

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        checkEmail(email)
        // Every failure here is a plain FirebaseAuthException told apart only by errorCode,
        // whereas the real SDK throws subclasses such as FirebaseAuthWeakPasswordException,
        // FirebaseAuthUserCollisionException and FirebaseAuthInvalidCredentialsException.
        if (password.length < 6) throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        val account = synchronized(accounts) {
            if (accounts.containsKey(email.lowercase())) throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            Account(newUid(), email.lowercase(), password).also { accounts[it.email] = it }
        }
        AuthResult(signIn(account))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        checkEmail(email)
        val account = accounts[email.lowercase()]
            ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
        if (account.password != password) throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        AuthResult(signIn(account))
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = result {
        require(email.isNotEmpty()) { "Given String is empty or null" }
        checkEmail(email)
        if (!accounts.containsKey(email.lowercase())) {
            throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
        }
        passwordResetEmails += email.lowercase()
        null
    }

    fun signOut() {
        if (currentUser != null) {
            currentUser = null
            notifyListeners()
        }
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    private fun signIn(account: Account): FirebaseUser {
        val user = FirebaseUser(account)
        val changed = currentUser?.uid != account.uid
        currentUser = user
        if (changed) notifyListeners()
        return user
    }

    private fun notifyListeners() = listeners.forEach { l -> main { if (l in listeners) l.onAuthStateChanged(this) } }

    private fun checkEmail(email: String) {
        if (!EMAIL.matches(email)) throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val random = SecureRandom()
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth {
            FirebaseApp.getInstance()
            return instance
        }

        /** Stand-in only (tests): forgets every account, the signed-in user, listeners and recorded mails. */
        @JvmStatic
        fun reset() {
            instance.listeners.clear()
            instance.accounts.clear()
            instance.passwordResetEmails.clear()
            instance.currentUser = null
        }

        internal fun main(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        /** Runs [block] now and completes the task with its outcome on the main thread. */
        internal fun <T> result(block: () -> T?): Task<T> {
            val source = TaskCompletionSource<T>()
            // The block runs synchronously on the caller's thread, so accounts and the current
            // user change before the task completes, unlike the real client, which works off the
            // calling thread.
            val outcome = try { Result.success(block()) } catch (e: Exception) { Result.failure(e) }
            main { outcome.fold({ source.setResult(it) }, { source.setException(it as Exception) }) }
            return source.task
        }

        private fun newUid() = String(CharArray(28) { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] })

        private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class FirebaseUser internal constructor(private val account: FirebaseAuth.Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val displayName: String? get() = account.displayName
    val photoUrl: Uri? get() = account.photoUrl
    val isEmailVerified: Boolean get() = account.isEmailVerified
    /**
     * Always false, as no anonymous sign-in exists here; users from the real SDK's
     * signInAnonymously report true.
     */
    val isAnonymous: Boolean get() = false

    /** Reuses the cached token until five minutes before it expires, unless [forceRefresh]; a new token carries the account's current claims. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = FirebaseAuth.result {
        synchronized(account) {
            val now = System.currentTimeMillis() / 1000
            account.token?.takeIf { !forceRefresh && it.expirationTimestamp - 300 > now } ?: issue(now).also { account.token = it }
        }
    }

    private fun issue(now: Long): GetTokenResult {
        val projectId = FirebaseApp.getInstance().options.projectId.orEmpty()
        val claims = LinkedHashMap<String, Any>()
        claims["iss"] = "https://securetoken.google.com/$projectId"
        claims["aud"] = projectId
        claims["auth_time"] = now
        claims["user_id"] = account.uid
        claims["sub"] = account.uid
        claims["iat"] = now
        claims["exp"] = now + 3600
        claims["email"] = account.email
        claims["email_verified"] = account.isEmailVerified
        claims.putAll(account.customClaims)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = encoder.encodeToString(json.toString().toByteArray(Charsets.UTF_8))
        val token = part(JSONObject(mapOf("alg" to "none", "typ" to "JWT"))) + "." + part(JSONObject(claims as Map<*, *>)) + "."
        return GetTokenResult(token, claims)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?, val claims: Map<String, Any>) {
    val expirationTimestamp: Long get() = claims["exp"] as Long
    val issuedAtTimestamp: Long get() = claims["iat"] as Long
}

class FirebaseAuthException internal constructor(val errorCode: String, message: String) : FirebaseException(message)
