/*
 * Reconciles the signed-in user's Firestore document at users/<uid> with the Firebase Auth
 * account. syncIdentity delegates to syncProfile, which reads the document once. If the document
 * is absent, it writes a full MFAHUser. If it is present, it patches only the empty fields with
 * one update call. It returns the resulting user, or null when nobody is signed in, the snapshot
 * cannot be mapped, or any non-cancellation error occurs.
 */
package com.raltefen

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * MFAHIdentitySync - Lightweight identity reconciliation for MFAH Music.
 */
object MFAHIdentitySync {
    private const val TAG = "MFAHIdentitySync"
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Single source of truth for ensuring the current user's profile 
     * is healthy, including display names and search fields.
     */
    suspend fun syncIdentity() = syncProfile()

    private suspend fun syncProfile(): MFAHUser? {
        // Returns null without touching Firestore when no user is signed in.
        val firebaseUser = auth.currentUser ?: return null
        val uid = firebaseUser.uid
        val docRef = db.collection("users").document(uid)

        return try {
            val snapshot = docRef.get().await()
            
            if (!snapshot.exists()) {
                // No user document found? Force create it using MFAHUser model
                // so the MFAH ID and base fields are set.
                Log.d(TAG, "User document missing for $uid. Creating one.")
                val year = Calendar.getInstance().get(Calendar.YEAR)
                // The member IntRange.random below is chosen over the standard library extension
                // and yields 100000 to 999999. For example, Math.random() of 0.5 gives 0.5 *
                // 900000 + 100000 = 550000, so the ID ends in -550000.
                val suffix = (100000..999999).random()
                val generatedId = "MFAH-$year-$suffix"

                val newUser = MFAHUser(
                    uid = uid,
                    email = firebaseUser.email ?: "",
                    displayName = firebaseUser.displayName ?: "MFAH User",
                    displayNameLower = (firebaseUser.displayName ?: "MFAH User").lowercase(),
                    mfahUserId = generatedId,
                    createdAt = System.currentTimeMillis()
                )
                
                docRef.set(newUser).await()
                // The returned user is the object just written, so callers get the generated ID
                // without a second read.
                return newUser
            } else {
                // Check for missing fields that might break functionality
                val currentUser = snapshot.toObject(MFAHUser::class.java) ?: return null
                val updates = mutableMapOf<String, Any>()
                var changesNeeded = false
                
                // Only a non-empty display name is lowercased, so a document with both name fields
                // empty stays unchanged here.
                if (currentUser.displayNameLower.isEmpty() && currentUser.displayName.isNotEmpty()) {
                    updates["displayNameLower"] = currentUser.displayName.lowercase()
                    changesNeeded = true
                }
                // The Auth email fills the field only when the stored one is empty, so a stored
                // email is never replaced.
                if (currentUser.email.isEmpty() && firebaseUser.email != null) {
                    updates["email"] = firebaseUser.email!!
                    changesNeeded = true
                }
                // An ID is generated only when the stored one is empty, so an existing ID survives
                // every later sync.
                if (currentUser.mfahUserId.isEmpty()) {
                    val year = Calendar.getInstance().get(Calendar.YEAR)
                    val suffix = (100000..999999).random()
                    updates["mfahUserId"] = "MFAH-$year-$suffix"
                    changesNeeded = true
                }

                if (changesNeeded) {
                    // update writes just the keys in updates and leaves all other fields of the
                    // document as they are.
                    docRef.update(updates).await()
                    // Merges the written values in memory so the result matches the stored
                    // document without a re-read; keys absent from updates fall back to the
                    // current values.
                    return currentUser.copy(
                        displayNameLower = (updates["displayNameLower"] as? String) ?: currentUser.displayNameLower,
                        email = (updates["email"] as? String) ?: currentUser.email,
                        mfahUserId = (updates["mfahUserId"] as? String) ?: currentUser.mfahUserId
                    )
                }
                return currentUser
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged and turned
            // into null.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing identity for $uid", e)
            null
        }
    }

    // Picks a value from start up to and including endInclusive.
    private fun IntRange.random(): Int =
        (Math.random() * (endInclusive - start + 1) + start).toInt()
}
