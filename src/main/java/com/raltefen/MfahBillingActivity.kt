package com.raltefen

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Phone lines in use and, unless USAGE_ONLY, the member's checkouts with their payment status. */
class MfahBillingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val usageOnly = intent.getBooleanExtra("USAGE_ONLY", false)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(48), dp(24), dp(60)) }
        setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(Color.BLACK); addView(root) })
        root.addView(tv(if (usageOnly) "USAGE" else "BILLING & PAYMENTS", 26f, Color.WHITE, true))
        val body = tv("Loading...", 14f, Color.LTGRAY, false)
        root.addView(body)
        lifecycleScope.launch {
            body.text = try {
                val lines = MfahPstnRepository.getMyLines()
                val usage = "LINES\n" + lines.joinToString("\n") { "${it.phoneNumber} · ${it.plan} · ${it.status}" }.ifEmpty { "No active phone lines." }
                if (usageOnly) usage else {
                    val payments = MfahPstnRepository.request("GET", "/payments").optJSONArray("payments")
                    val rows = (0 until (payments?.length() ?: 0)).map { payments!!.getJSONObject(it) }.joinToString("\n") {
                        "${it.getString("id")} · ${it.getString("planId")} · ${"%.2f".format(it.getInt("amount") / 100.0)} USD · ${it.getString("status")}"
                    }
                    "$usage\n\nPAYMENTS\n" + rows.ifEmpty { "No payments yet." }
                }
            } catch (e: Exception) {
                "Billing unavailable: ${MfahPstnRepository.userMessage(e)}"
            }
        }
    }

    private fun tv(t: String, size: Float, color: Int, bold: Boolean) = TextView(this).apply {
        text = t; textSize = size; setTextColor(color); setPadding(0, dp(12), 0, 0); if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun dp(px: Int) = (px * resources.displayMetrics.density).toInt()
}
