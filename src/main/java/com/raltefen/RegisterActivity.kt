/*
 * Registers a new account. onCreate relabels the screen from the LOGIN_PURPOSE extra and wires
 * both buttons, and registerUser checks the form, creates a Firebase Auth user with email and
 * password, then syncs an identity through MFAHIdentitySync. With a non-null identity it may patch
 * the display name in the Firestore users document, saves the user to private shared preferences
 * and opens MainActivity. Any failure only shows a toast and keeps the user on this screen.
 */
package com.raltefen

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    /**
     * The shared preferences file name and the keys registerUser writes after a successful sync.
     */
    companion object {
        const val PREFS = "mfah_app"
        const val KEY_REGISTERED = "registered"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_MFAH_USER_ID = "mfah_user_id"
    }

    private lateinit var nameInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var confirmPasswordInput: EditText
    private lateinit var idPreview: TextView

    private val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Any value other than MUSIC_PURCHASE, including a missing extra, gets the network labels;
        // the raw value is passed on to sign-in unchanged.
        val purpose = intent.getStringExtra("LOGIN_PURPOSE")
        if (purpose == "MUSIC_PURCHASE") {
            findViewById<android.widget.TextView>(R.id.registerTitle)?.text = "MUSIC PURCHASES"
            findViewById<android.widget.TextView>(R.id.registerSubtitle)?.text = "Create an account for purchased music & premium library."
            findViewById<android.widget.Button>(R.id.createButton)?.text = "CREATE MUSIC ACCOUNT"
        } else {
            findViewById<android.widget.TextView>(R.id.registerTitle)?.text = "MFAH NETWORK"
            findViewById<android.widget.TextView>(R.id.registerSubtitle)?.text = "Create your global MFAH identity and join the community."
            findViewById<android.widget.Button>(R.id.createButton)?.text = "CREATE NETWORK ACCOUNT"
        }

        nameInput = findViewById(R.id.nameInput)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput)
        idPreview = findViewById(R.id.idPreview)

        findViewById<android.widget.Button>(R.id.createButton).setOnClickListener { registerUser() }
        findViewById<android.widget.Button>(R.id.signInButton).setOnClickListener {
            // If starting SignInActivity throws, WelcomeActivity opens instead, and this screen
            // finishes either way.
            try {
                val intent = android.content.Intent(this, SignInActivity::class.java).apply {
                    putExtra("LOGIN_PURPOSE", purpose)
                }
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(android.content.Intent(this, WelcomeActivity::class.java))
            }
            finish()
        }
    }

    private fun registerUser() {
        // All four fields are trimmed, the passwords too, so "  abc12 " counts as the five
        // characters "abc12" and fails the length check.
        val name = nameInput.text.toString().trim()
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        val confirmPassword = confirmPasswordInput.text.toString().trim()

        // Checks run in order, and only the first failing one shows a toast before returning.
        if (name.isEmpty()) { toast("Enter your display name"); return }
        if (email.isEmpty()) { toast("Enter your email address"); return }
        if (password.length < 6) { toast("Password must be at least 6 characters"); return }
        if (password != confirmPassword) { toast("Passwords do not match"); return }

        createMemberId()

        auth.createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener {
                // The sync runs in a coroutine tied to the activity's lifecycle, after the Auth
                // user already exists.
                lifecycleScope.launch {
                    val identity = MFAHIdentitySync.syncIdentity()

                    if (identity != null) {
                        // Only an empty display name or the "MFAH User" placeholder is replaced by
                        // the typed name, with a lowercase copy alongside it. The update is not
                        // awaited, so the steps below run whatever its outcome.
                        if (identity.displayName == "MFAH User" || identity.displayName.isEmpty()) {
                            db.collection("users").document(identity.uid)
                                .update(mapOf(
                                    "displayName" to name,
                                    "displayNameLower" to name.lowercase()
                                ))
                        }

                        // Stores the Auth uid and the synced MFAH id next to the typed name and
                        // email; apply() writes in the background.
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                            .putBoolean(KEY_REGISTERED, true)
                            .putString(KEY_USER_ID, identity.uid)
                            .putString(KEY_USER_NAME, name)
                            .putString(KEY_USER_EMAIL, email)
                            .putString(KEY_MFAH_USER_ID, identity.mfahUserId)
                            .apply()

                        toast("MFAH ID created: ${identity.mfahUserId}")
                        startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                        finish()
                    } else {
                        toast("Identity sync failed")
                    }
                }
            }
            .addOnFailureListener { error ->
                toast("Registration failed: ${error.message}")
            }
    }

    /**
     * Builds "MFAH-<current year>-<n>". Because nextInt excludes the upper bound, n runs from
     * 100000 to 999998 and always has six digits.
     */
    private fun createMemberId(): String {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val number = Random.nextInt(100000, 999999)
        return String.format(Locale.US, "MFAH-%d-%d", year, number)
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
