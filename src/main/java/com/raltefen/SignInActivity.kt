/*
 * Runs email and password sign-in. It checks the fields, signs in through FirebaseAuth, then runs
 * an identity sync in a coroutine, saves the synced user to SharedPreferences and replaces the
 * task with MainActivity. The loginInProgress flag, set through setLoginInProgress, blocks repeat
 * submissions and disables the form while a request is pending; every failure path clears it
 * again. The LOGIN_PURPOSE extra picks the title, subtitle and button labels and is passed on to
 * registration.
 */
package com.raltefen

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

class SignInActivity : AppCompatActivity() {
    /**
     * Lazy, so the FirebaseAuth instance is fetched on first use, not at construction.
     */
    private val auth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }

    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var forgotPasswordButton: Button
    /**
     * Set from the start of a sign-in request until it either fails or opens MainActivity; while
     * set, login and register clicks are ignored.
     */
    private var loginInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        registerButton = findViewById(R.id.registerButton)
        forgotPasswordButton = findViewById(R.id.forgotPasswordButton)

        // Read once here for the labels and the register intent; setLoginInProgress reads the same
        // extra again.
        val purpose = intent.getStringExtra("LOGIN_PURPOSE")
        configureLoginPurpose(purpose)

        loginButton.setOnClickListener {
            login()
        }

        registerButton.setOnClickListener {
            if (loginInProgress) return@setOnClickListener
            startActivity(
                Intent(this, RegisterActivity::class.java)
                    .putExtra("LOGIN_PURPOSE", purpose)
            )
        }

        // Unlike the other buttons, this one is neither checked against loginInProgress nor
        // disabled by setLoginInProgress.
        forgotPasswordButton.setOnClickListener {
            handleForgotPassword()
        }
    }

    private fun handleForgotPassword() {
        val email = emailInput.text.toString().trim()
        // A blank email stops here before any Firebase call, with both a field error and a toast.
        if (email.isBlank()) {
            emailInput.error = "Enter your email address to reset password"
            emailInput.requestFocus()
            Toast.makeText(this, "Please enter your email address to reset password", Toast.LENGTH_SHORT).show()
            return
        }

        // Results come back through Task listeners; the toasts report either the target email or
        // the error message.
        auth.sendPasswordResetEmail(email)
            .addOnSuccessListener {
                Toast.makeText(this, "Password reset email sent to $email", Toast.LENGTH_LONG).show()
            }
            .addOnFailureListener { error ->
                Toast.makeText(
                    this,
                    "Reset failed: ${error.localizedMessage ?: "Unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    private fun configureLoginPurpose(purpose: String?) {
        // Only the exact value "MUSIC_PURCHASE" picks the music labels; null or any other value
        // gets the network labels.
        if (purpose == "MUSIC_PURCHASE") {
            findViewById<TextView>(R.id.loginTitle)?.text = "MUSIC PURCHASES"
            findViewById<TextView>(R.id.loginSubtitle)?.text =
                "Sign in to access your purchased music & library"
            loginButton.text = "SIGN IN TO MUSIC ACCOUNT"
        } else {
            findViewById<TextView>(R.id.loginTitle)?.text = "MFAH NETWORK"
            findViewById<TextView>(R.id.loginSubtitle)?.text =
                "Sign in to your global network account"
            loginButton.text = "SIGN IN TO NETWORK"
        }
    }

    private fun login() {
        // Guards against a second request while one is pending.
        if (loginInProgress) return

        // The email is trimmed but the password is not, so spaces around the password are sent as
        // typed.
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()

        if (email.isBlank()) {
            emailInput.error = "Enter your email address"
            emailInput.requestFocus()
            return
        }

        // isEmpty, not isBlank, so a password made only of spaces is still submitted.
        if (password.isEmpty()) {
            passwordInput.error = "Enter your password"
            passwordInput.requestFocus()
            return
        }

        // The form is locked before the async call, so a fast second tap cannot start another
        // sign-in.
        setLoginInProgress(true)
        Log.d(TAG, "Starting Firebase email/password authentication")

        auth.signInWithEmailAndPassword(email, password)
            .addOnSuccessListener { authResult ->
                val user = authResult.user
                // A success with no user is handled as a failure and unlocks the form.
                if (user == null) {
                    Log.e(TAG, "Firebase authentication returned no user")
                    setLoginInProgress(false)
                    Toast.makeText(
                        this,
                        "Login failed. No authenticated user was returned.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@addOnSuccessListener
                }

                Log.d(TAG, "Firebase authentication succeeded uid=${user.uid}")
                // The form stays locked through the sync; only the sync's outcome clears the flag.
                syncMfahIdentity()
            }
            .addOnFailureListener { error ->
                Log.e(TAG, "Firebase authentication failed", error)
                setLoginInProgress(false)
                Toast.makeText(
                    this,
                    "Login failed: ${error.localizedMessage ?: "Authentication failed"}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    private fun syncMfahIdentity() {
        // lifecycleScope runs on the main dispatcher and is cancelled when the activity is
        // destroyed, so the UI calls inside need no thread switch.
        lifecycleScope.launch {
            try {
                Log.d(TAG, "Starting MFAH identity sync")
                val mfahUser = MFAHIdentitySync.syncIdentity()

                // This path does not sign out of Firebase; it only unlocks the form and reports
                // the failure.
                if (mfahUser == null) {
                    Log.e(TAG, "Firebase login succeeded but MFAH identity sync returned null")
                    setLoginInProgress(false)
                    Toast.makeText(
                        this@SignInActivity,
                        "Signed in, but MFAH identity sync failed.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }

                Log.d(TAG, "MFAH identity sync succeeded")
                // The session is written before MainActivity is started.
                saveUserSession(mfahUser)
                openMainActivity()
            } catch (error: Exception) {
                Log.e(TAG, "Firebase login succeeded but MFAH identity sync threw an exception", error)
                setLoginInProgress(false)
                Toast.makeText(
                    this@SignInActivity,
                    "Signed in, but MFAH identity sync failed: ${error.localizedMessage ?: "Unknown sync error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun saveUserSession(user: MFAHUser) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putBoolean("registered", true)
            .putString("user_id", user.uid)
            .putString("user_name", user.displayName)
            .putString("user_email", user.email)
            .putString("mfah_user_id", user.mfahUserId)
            .apply()
    }

    private fun openMainActivity() {
        setLoginInProgress(false)
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                // These flags clear the task, so Back from MainActivity does not return to
                // sign-in; finish also ends this activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        )
        finish()
    }

    private fun setLoginInProgress(inProgress: Boolean) {
        loginInProgress = inProgress
        loginButton.isEnabled = !inProgress
        registerButton.isEnabled = !inProgress
        emailInput.isEnabled = !inProgress
        passwordInput.isEnabled = !inProgress
        // When idle, the label follows the purpose again, using the same texts as
        // configureLoginPurpose, so the two must be kept in step.
        loginButton.text = if (inProgress) {
            "SIGNING IN..."
        } else if (intent.getStringExtra("LOGIN_PURPOSE") == "MUSIC_PURCHASE") {
            "SIGN IN TO MUSIC ACCOUNT"
        } else {
            "SIGN IN TO NETWORK"
        }
    }

    private companion object {
        const val TAG = "MFAH_SIGN_IN"
        /**
         * Name of the SharedPreferences file that saveUserSession writes to.
         */
        const val PREFS_NAME = "mfah_app"
    }
}
