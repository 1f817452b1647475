/*
 * Builds the store screen entirely in code: a header, a two-column grid of shortcut buttons, then
 * a plan catalog fetched from MfahPstnRepository and shown as cards grouped by plan type.
 * Shortcuts and cards hand off to MfahPstnActivationActivity or MfahBillingActivity through intent
 * extras. Tapping a card opens a full-screen dialog listing every feature, with a button that
 * starts activation for that plan. All sections are appended to the shared root container, so
 * onCreate must assign root first, and the grid appears above the catalog because
 * addStoreQuickActions runs before loadCatalog.
 */
package com.raltefen

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

class MfahPhoneStoreActivity : AppCompatActivity() {

    private val auth = FirebaseAuth.getInstance()
    /**
     * Every builder method appends here, so touching it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fill-viewport stretches the black background to full height even when the content is
        // shorter than the screen.
        val scroll = ScrollView(this).apply {
            isFillViewport = true; setBackgroundColor(Color.BLACK)
        }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(48), dp(24), dp(60))
        }
        scroll.addView(root); setContentView(scroll)

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(32))
            addView(tv("MFAH PHONE STORE", 30f, Color.WHITE, true))
            addView(tv("Corporate Communications & Identity", 14f, Color.LTGRAY, false, dp(8)))
        })

        addStoreQuickActions()
        loadCatalog()
    }

    private fun addStoreQuickActions() {
        val grid = android.widget.GridLayout(this).apply {
            columnCount = 2
            setPadding(0, 0, 0, dp(24))
        }

        // Each label is paired with the lambda its button runs. Several labels deliberately share
        // the same PHONE activation. The grid fills row by row, so these eight entries form four
        // rows in this order.
        val actions = listOf(
            "GET A NUMBER" to { openActivation("PHONE") },
            "PORT MY NUMBER" to { openPorting() },
            "ADD PHONE LINE" to { openActivation("PHONE") },
            "ACTIVATE eFAX" to { openActivation("EFAX") },
            "BUSINESS PHONE" to { openActivation("PHONE") },
            "CONNECT VEHICLE" to { openActivation("VEHICLE") },
            "VIEW USAGE" to { startActivity(android.content.Intent(this, MfahBillingActivity::class.java).putExtra("USAGE_ONLY", true)) },
            "BILLING & PAYMENTS" to { startActivity(android.content.Intent(this, MfahBillingActivity::class.java)) }
        )

        for ((label, action) in actions) {
            val btn = Button(this).apply {
                text = label; textSize = 12f; setTextColor(Color.WHITE)
                background = darkBg()
                setOnClickListener { action() }
            }
            val lp = android.widget.GridLayout.LayoutParams().apply {
                // Zero width combined with a column weight of 1f splits the row evenly between
                // both columns, whatever the label lengths.
                width = 0; height = dp(50)
                columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
            grid.addView(btn, lp)
        }
        root.addView(grid)
    }

    private fun openActivation(type: String) {
        startActivity(android.content.Intent(this, MfahPstnActivationActivity::class.java)
            .putExtra("PLAN_TYPE", type))
    }

    private fun openPorting() {
        // Targets the same screen as a PHONE activation but adds START_STEP and FORCE_PORTING; the
        // key names must match what MfahPstnActivationActivity reads.
        startActivity(android.content.Intent(this, MfahPstnActivationActivity::class.java)
            .putExtra("PLAN_TYPE", "PHONE").putExtra("START_STEP", 4).putExtra("FORCE_PORTING", true))
    }

    /**
     * Returns a new drawable on each call, so each button gets its own background instance.
     */
    private fun darkBg() = android.graphics.drawable.GradientDrawable().apply {
        setColor(Color.rgb(30, 30, 35)); cornerRadius = dp(8).toFloat()
        setStroke(dp(1), Color.rgb(60, 60, 65))
    }

    private fun loadCatalog() {
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so the addView calls below are made on the UI thread and stop once the screen is gone.
        lifecycleScope.launch {
            val catalog = MfahPstnRepository.getCatalog()
            // An empty result only shows a message and ends the coroutine; nothing retries the
            // load.
            if (catalog.isEmpty()) {
                root.addView(tv("Unable to load store catalog. Please check your connection.", 14f, Color.GRAY, false, dp(40)).apply { gravity = Gravity.CENTER })
                return@launch
            }

            // When this flag is false, a warning line is placed above the lists while the returned
            // plans are still shown.
            if (!MfahPstnRepository.catalogIsLive) {
                root.addView(tv(
                    "Live pricing is unavailable. Prices below are standard rates and may differ at checkout.",
                    12f,
                    Color.rgb(255, 170, 0),
                    false,
                    dp(8)
                ))
            }

            // Prices are strings, and any that fail to parse count as 0.0. For example, "9.99",
            // "abc" and "4.50" sort as abc, 4.50, 9.99.
            val sorted = catalog.sortedBy { it.monthlyPrice.toDoubleOrNull() ?: 0.0 }
            // groupBy keeps the order in which each type first appears, so sections follow each
            // type's cheapest plan, and items inside a section stay in ascending price order.
            val groups = sorted.groupBy { it.type }

            for ((type, items) in groups) {
                // An unrecognised type falls through and uses its raw type string as the heading.
                val heading = when(type) {
                    "FEE" -> "FEES & ACTIVATIONS"
                    "PHONE" -> "VOICE & MESSAGING PLANS"
                    "EFAX" -> "MFAH eFAX SERVICES"
                    "VEHICLE" -> "PALMER AUTOMOTIVE CONNECT"
                    else -> type
                }
                root.addView(tv(heading, 12f, Color.rgb(255, 70, 70), true, dp(24)))
                for (item in items) { addProductCard(item) }
            }
        }
    }

    private fun addProductCard(product: MfahPlan) {
        // Tapping anywhere on the card, including its SELECT PLAN strip, opens the details dialog.
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = cardBg(); setPadding(dp(20), dp(20), dp(20), dp(20))
            setOnClickListener { showProductDetails(product) }
        }
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // A zero width with weight 1 (and -2 meaning wrap_content) lets the name take the
            // leftover space and pushes the price to the right.
            addView(tv(product.name, 20f, Color.WHITE, true).also { it.layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
            // FEE items are labelled one-time; every other type is labelled per month.
            addView(tv("${product.monthlyPrice} ${product.currency}${if (product.type == "FEE") " one-time" else " / month"}", 18f, Color.rgb(255, 70, 70), true))
        })
        card.addView(tv(MfahPhonePlanDescriptions.forPlan(product), 14f, Color.LTGRAY, false, dp(8)))
        // The check compares strings, so only the exact text 0.00 hides the fee line. FEE items
        // never show it.
        if (product.type != "FEE" && product.activationFee != "0.00") {
            card.addView(tv("Activation Fee: ${product.activationFee} ${product.currency}", 12f, Color.GRAY, false, dp(4)))
        }
        val featuresLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(12), 0, 0)
        }
        // The card shows at most the first three features; the dialog lists all of them.
        for (feature in product.features.take(3)) {
            featuresLayout.addView(TextView(this).apply {
                text = "✓ $feature"; textSize = 13f; setTextColor(Color.WHITE); setPadding(0, dp(2), 0, dp(2))
            })
        }
        card.addView(featuresLayout)
        // This view has no click listener of its own, so a tap on it reaches the card's handler.
        card.addView(TextView(this).apply {
            text = "SELECT PLAN"
            textSize = 14f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = redBg()
            setPadding(0, dp(12), 0, dp(12))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })

        root.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
    }

    private fun showProductDetails(product: MfahPlan) {
        // A full-screen, title-less theme makes the dialog cover the whole store screen.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK); setPadding(dp(24), dp(48), dp(24), dp(60))
        }
        layout.addView(tv(product.name.uppercase(), 26f, Color.WHITE, true))
        layout.addView(tv("${product.monthlyPrice} ${product.currency}${if (product.type == "FEE") " one-time" else " / month"}", 20f, Color.rgb(255, 70, 70), true, dp(8)))

        // Only the description and feature list scroll; the name, price and action buttons stay
        // fixed.
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(tv(
            MfahPhonePlanDescriptions.forPlan(product),
            16f,
            Color.LTGRAY,
            top = dp(24)
        ))
        content.addView(tv("INCLUDED FEATURES", 12f, Color.GRAY, true, dp(32)))
        for (feature in product.features) {
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(12), 0, 0)
                addView(TextView(context).apply { text = "✓"; setTextColor(Color.rgb(200, 0, 0)); setTypeface(Typeface.DEFAULT, Typeface.BOLD) })
                addView(TextView(context).apply { text = feature; setTextColor(Color.WHITE); textSize = 15f; setPadding(dp(12), 0, 0, 0) })
            })
        }
        if (product.type != "FEE" && product.activationFee != "0.00") {
            content.addView(tv(
                "Additional activation fee: ${product.activationFee} ${product.currency}. Confirm the final amount at checkout.",
                13f,
                Color.GRAY,
                top = dp(32)
            ))
        }

        scroll.addView(content)
        // Zero height with weight 1 lets the scroll area take all the space between the header and
        // the buttons.
        layout.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        val actions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        actions.addView(premiumButton("CONTINUE TO ACTIVATION") {
            // Dismissing first keeps the dialog from still being open over the store when the user
            // navigates back.
            dialog.dismiss()
            startActivity(Intent(this, MfahPstnActivationActivity::class.java)
                .putExtra("PRESELECTED_PLAN_ID", product.id)
                .putExtra("PLAN_TYPE", product.type))
        })
        actions.addView(secondaryButton("CLOSE") { dialog.dismiss() })
        layout.addView(actions)
        dialog.setContentView(layout); dialog.show()
    }

    private fun premiumButton(txt: String, onClick: () -> Unit) = Button(this).apply {
        text = txt; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD); background = redBg()
        setOnClickListener { onClick() }; layoutParams = LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(24) }
    }

    private fun secondaryButton(txt: String, onClick: () -> Unit) = Button(this).apply {
        text = txt; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD); background = darkBg()
        setOnClickListener { onClick() }; layoutParams = LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(12) }
    }

    /**
     * Spacing above a text view is done with top padding rather than a margin, so callers pass it
     * as top.
     */
    private fun tv(t: String, size: Float, color: Int, bold: Boolean = false, top: Int = 0) = TextView(this).apply {
        text = t; textSize = size; setTextColor(color); setPadding(0, top, 0, 0)
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * Scales by screen density and truncates toward zero. At density 2.75, dp(24) gives 66 pixels,
     * and dp(1) gives 2 pixels.
     */
    private fun dp(px: Int) = (px * resources.displayMetrics.density).toInt()

    /**
     * A left-to-right red gradient, used for the primary action in both the cards and the dialog.
     */
    private fun redBg() = android.graphics.drawable.GradientDrawable(
        android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(Color.rgb(200, 0, 0), Color.rgb(120, 0, 0))
    ).apply { cornerRadius = dp(8).toFloat() }

    private fun cardBg() = android.graphics.drawable.GradientDrawable().apply {
        setColor(Color.rgb(20, 20, 25)); cornerRadius = dp(16).toFloat(); setStroke(dp(1), Color.rgb(40, 40, 45))
    }
}
