/*
 * Shows a web page full screen under a custom top bar, with every view built in code. onCreate
 * stacks a top bar, a thin progress bar and a WebView in a vertical layout, then loads the URL
 * from the launching intent's "url" extra, or a fixed address when that extra is absent. The
 * WebView's chrome client drives the progress bar while pages load. Both the on-screen back icon
 * and the system back key step back through the WebView's own history before leaving the activity.
 * The dp helper scales every size by screen density so the bar keeps its proportions across
 * devices.
 */
package com.raltefen

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    /**
     * Set partway through onCreate, after the back icon's listener is created. No click can be
     * delivered before onCreate finishes, so that listener and onBackPressed find it initialised.
     */
    private lateinit var webView: WebView
    /**
     * Read from the chrome client callback, which fires only after a page starts loading, by which
     * point this has been assigned.
     */
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // =========================
        // ROOT
        // =========================
        val root =
            LinearLayout(this).apply {

                orientation =
                    LinearLayout.VERTICAL

                setBackgroundColor(
                    Color.BLACK
                )
            }

        // =========================
        // TOP BAR
        // =========================
        val topBar =
            LinearLayout(this).apply {

                orientation =
                    LinearLayout.HORIZONTAL

                setBackgroundColor(
                    Color.rgb(20, 20, 25)
                )

                setPadding(
                    dp(16),
                    dp(12),
                    dp(16),
                    dp(12)
                )

                gravity =
                    Gravity.CENTER_VERTICAL
            }

        // =========================
        // BACK BUTTON
        // =========================
        val backButton =
            ImageView(this).apply {

                setImageResource(
                    android.R.drawable.ic_menu_revert
                )

                setColorFilter(
                    Color.WHITE
                )

                // Steps back one page when the WebView has history; otherwise it closes the
                // activity. This matches onBackPressed below, except that it calls finish()
                // directly.
                setOnClickListener {

                    if (
                        webView.canGoBack()
                    ) {

                        webView.goBack()

                    } else {

                        finish()

                    }

                }

            }

        // Icons get a fixed 24dp square; at density 2.625, dp(24) is 63.0, which becomes 63
        // pixels.
        topBar.addView(
            backButton,
            dp(24),
            dp(24)
        )

        // =========================
        // TITLE
        // =========================
        val titleView =
            TextView(this).apply {

                // Header text comes from the optional "title" intent extra; when the extra is
                // null, the default string is shown.
                text =
                    intent.getStringExtra(
                        "title"
                    ) ?: "MFAH News"

                setTextColor(
                    Color.WHITE
                )

                textSize = 18f

                setTypeface(
                    Typeface.DEFAULT,
                    Typeface.BOLD
                )

                setPadding(
                    dp(16),
                    0,
                    0,
                    0
                )

                // Long titles stay on one line and end in an ellipsis, so they never push the
                // close icon off the bar.
                maxLines = 1

                ellipsize =
                    TextUtils.TruncateAt.END
            }

        // A width of 0 with weight 1 gives the title all the space left after the two 24dp icons,
        // which keeps the close icon at the right edge.
        topBar.addView(
            titleView,
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        )

        // =========================
        // CLOSE BUTTON
        // =========================
        val closeButton =
            ImageView(this).apply {

                setImageResource(
                    android.R.drawable.ic_menu_close_clear_cancel
                )

                setColorFilter(
                    Color.WHITE
                )

                setOnClickListener {

                    finish()

                }

            }

        topBar.addView(
            closeButton,
            dp(24),
            dp(24)
        )

        root.addView(topBar)

        // =========================
        // PROGRESS BAR
        // =========================
        progressBar =
            ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal
            ).apply {

                // A 4dp strip spanning the full width sits between the top bar and the page.
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(4)
                    )

                // With max at 100, the WebView's 0 to 100 progress values map directly onto the
                // bar, so 40 fills 40 percent of it.
                max = 100

                progressDrawable.setTint(
                    Color.RED
                )
            }

        root.addView(progressBar)

        // =========================
        // WEBVIEW
        // =========================
        webView =
            WebView(this).apply {

                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing URLs to another app.
                webViewClient =
                    WebViewClient()

                webChromeClient =
                    object : WebChromeClient() {

                        override fun onProgressChanged(
                            view: WebView?,
                            newProgress: Int
                        ) {

                            // At 100, GONE removes the bar from layout, so the WebView gains its
                            // 4dp. Any lower value, as when a new page starts loading, brings the
                            // bar back and updates its fill.
                            if (
                                newProgress
                                == 100
                            ) {

                                progressBar
                                    .visibility =
                                    View.GONE

                            } else {

                                progressBar
                                    .visibility =
                                    View.VISIBLE

                                progressBar
                                    .progress =
                                    newProgress
                            }

                        }

                    }

                // Scripts and DOM storage are switched on for pages that need them. Pinch zoom
                // works, while the on-screen zoom buttons stay hidden.
                settings.apply {

                    javaScriptEnabled =
                        true

                    domStorageEnabled =
                        true

                    builtInZoomControls =
                        true

                    displayZoomControls =
                        false
                }

            }

        root.addView(webView)

        setContentView(root)

        // =========================
        // LOAD URL
        // =========================
        val url =
            intent.getStringExtra(
                "url"
            )
                ?: "https://portal.example"

        // Loading starts only after setContentView, so the WebView is already part of the visible
        // hierarchy.
        webView.loadUrl(url)

    }

    // =========================
    // BACK BUTTON SUPPORT
    // =========================
    override fun onBackPressed() {

        // System back walks the WebView history first; on the first page it falls through to the
        // default handling.
        if (
            webView.canGoBack()
        ) {

            webView.goBack()

        } else {

            super.onBackPressed()

        }

    }

    /**
     * Converts density-independent units to whole pixels by multiplying by the screen density and
     * truncating. For example, dp(4) at density 2.625 gives 10.5, which becomes 10.
     */
    private fun dp(value: Int): Int {

        return (
            value *
                resources
                    .displayMetrics
                    .density
            ).toInt()

    }

}
