package com.raltefen

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

/**
 * Entry point for the call demo lab. Only debuggable builds can open it; the activity is
 * looked up by reflection so builds without it still link.
 */
object DemoLauncher {

    /**
     * This is a sentinel friend ID. DirectConversationRepository refuses to create a conversation
     * for it.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    const val TEST_USER_ID = "MFAH_TEST_USER_ID"

    /**
     * This is true only when the app is debuggable and the demo activity class is present.
     */
    fun available(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 && runCatching {
            Class.forName("com.raltefen.CallDemoLabActivity")
        }.isSuccess

    fun open(context: Context): Boolean {
        if (!available(context)) return false
        val demo = Class.forName("com.raltefen.CallDemoLabActivity")
        context.startActivity(Intent(context, demo))
        return true
    }
}
