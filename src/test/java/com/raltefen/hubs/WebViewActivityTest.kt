/*
 * Opens the web screen with url and title extras. It checks the title text, the URL loaded and
 * that JavaScript is enabled. It then checks that back goes through the WebView's history before
 * finishing the activity.
 */
package com.raltefen.hubs

import android.content.Intent
import android.webkit.WebView
import com.raltefen.TestApp
import com.raltefen.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @Test
    fun opensThePageWithItsTitleAndBackWalksTheHistoryBeforeClosing() {
        TestApp.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", "https://network-one.example/news").putExtra("title", "MFAH News Network")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = activity.views().filterIsInstance<WebView>().single()
        assertTrue("MFAH News Network" in activity.texts())
        assertEquals("https://network-one.example/news", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        // Two history entries give the WebView a page to go back to, so the first back press calls
        // goBack instead of finishing.
        shadowOf(web).pushEntryToHistory("https://network-one.example/news")
        shadowOf(web).pushEntryToHistory("https://network-one.example/news/story")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(!activity.isFinishing)
        // After one goBack, the second press is expected to finish the activity instead of going
        // back again.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
