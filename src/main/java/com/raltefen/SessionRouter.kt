package com.raltefen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.auth.FirebaseAuth

/**
 * Session Router.
 * Sends the user to onboarding, sign-in, welcome-back or the main screen depending on the
 * stored onboarding flag, the current Firebase user and whether an earlier route had one.
 */
object SessionRouter {
    private val PREFS_NAME: String = "mfah_session_prefs"
    private val KEY_ONBOARDING_COMPLETE: String = "onboarding_complete"
    private val KEY_AUTHENTICATED: String = "authenticated_session"

    fun route(context: Context) {
        val auth = FirebaseAuth.getInstance()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        val isOnboardingDone = prefs.getBoolean(KEY_ONBOARDING_COMPLETE, false)
        val user = auth.currentUser

        Log.d("SessionRouter", "Routing: onboardingComplete=$isOnboardingDone, currentUser=${user?.uid}")

        // Onboarding is checked first, so a signed-in user who has not finished onboarding still
        // goes to onboarding.
        val target: Class<*> = when {
            !isOnboardingDone -> OnboardingActivity::class.java
            user == null -> SignInActivity::class.java
            else -> if (prefs.getBoolean(KEY_AUTHENTICATED, false)) WelcomeBackActivity::class.java else MainActivity::class.java
        }

        Log.d("SessionRouter", "Target destination: ${target.simpleName}")

        val intent = Intent(context, target).apply {
            // NEW_TASK lets a non-Activity context start this, and CLEAR_TASK empties the back
            // stack so back cannot return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        context.startActivity(intent)
        
        // Remember whether a signed-in user was routed
        prefs.edit().putBoolean(KEY_AUTHENTICATED, user != null).apply()

        // Only an Activity context has a screen to close; other contexts just start the target.
        if (context is Activity) {
            context.finish()
        }
    }

    /**
     * Passing false sends the next route() call to onboarding regardless of sign-in.
     */
    fun setOnboardingComplete(context: Context, complete: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ONBOARDING_COMPLETE, complete)
            .apply()
    }
}
