/*
 * Settings screen that shows the signed-in user's profile live and sends each settings row to its
 * screen. onCreate attaches a Firestore snapshot listener to the user's document, which onDestroy
 * removes, then wires the row click handlers. Logging out stops presence tracking, signs out,
 * clears the app's stored preferences and closes the activity stack.
 */
package com.raltefen

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class SettingsActivity : AppCompatActivity() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Kept so onDestroy can detach the profile listener; it stays null when no user was signed in
     * at creation.
     */
    private var profileListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // With no current user, no listener is attached and the profile views are never filled in.
        auth.currentUser?.let { user ->
            profileListener = db.collection("users").document(user.uid)
                .addSnapshotListener { doc, _ ->
                    if (doc != null && doc.exists()) {
                        // Missing fields fall back to fixed placeholder text. A snapshot with a
                        // null or missing document, as on a listener error, changes nothing.
                        findViewById<TextView>(R.id.userName).text = doc.getString("displayName") ?: "MFAH Member"
                        findViewById<TextView>(R.id.memberId).text = doc.getString("mfahUserId") ?: "MFAH-ID: ..."
                        val photoUrl = doc.getString("photoUrl")
                        val avatarView = findViewById<ImageView>(R.id.userAvatar)
                        // Both null and empty URLs show the bundled logo without calling Glide.
                        if (!photoUrl.isNullOrEmpty()) {
                            Glide.with(this).load(photoUrl).placeholder(R.drawable.mfah_logo).circleCrop().into(avatarView)
                        } else {
                            avatarView.setImageResource(R.drawable.mfah_logo)
                        }
                    }
                }
        }

        setupClickListeners()
    }

    override fun onDestroy() {
        // Removing the registration stops later snapshots from touching this activity's views
        // after it is destroyed.
        profileListener?.remove()
        profileListener = null
        super.onDestroy()
    }

    private fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.rowProfile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.rowRooms).setOnClickListener {
            startActivity(Intent(this, RoomsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.rowFriends).setOnClickListener {
            startActivity(Intent(this, FriendsHubActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.rowPhoneCenter).setOnClickListener {
            startActivity(Intent(this, MfahPhoneCenterActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.rowCallPrivacy).setOnClickListener {
            startActivity(Intent(this, CallPrivacyActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.rowLogout).setOnClickListener {
            // Presence tracking is stopped first, while the auth user still exists.
            PresenceManager.stopTracking()
            auth.signOut()
            getSharedPreferences("mfah_app", MODE_PRIVATE).edit().clear().apply()
            startActivity(Intent(this, WelcomeActivity::class.java))
            // finishAffinity closes this activity and those below it in the task, so back does not
            // return to signed-in screens.
            finishAffinity()
        }

        findViewById<LinearLayout>(R.id.rowMusicSignIn).setOnClickListener {
            val intent = Intent(this, SignInActivity::class.java)
            // Both music rows pass the same purpose extra to their sign-in or register screen.
            intent.putExtra("LOGIN_PURPOSE", "MUSIC_PURCHASE")
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.rowMusicRegister).setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra("LOGIN_PURPOSE", "MUSIC_PURCHASE")
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.rowRestoreMusic).setOnClickListener {
            CatalogStore.refresh()
            startActivity(Intent(this, CatalogActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.rowLinkAccounts).setOnClickListener {
            // Only informs the user; no account state is changed.
            AlertDialog.Builder(this)
                .setTitle("Account linking unavailable")
                .setMessage("The recovered app has no account-provider linking implementation. Your existing sign-in has not changed.")
                .setPositiveButton("OK", null)
                .show()
        }
    }
}
