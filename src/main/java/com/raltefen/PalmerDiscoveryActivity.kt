/*
 * Builds a full-screen vehicle discovery flow in code by swapping the contents of one vertical
 * LinearLayout through three stages. onCreate fills root with a title block, a scan button and
 * collapsible guide sections. Tapping scan clears root and shows a progress bar, and after a
 * 3-second coroutine delay the VIN entry stage replaces it. Once the field holds 6 characters, the
 * connect button sends an authorization request through MfahPstnRepository, then either opens
 * PalmerAutomotiveActivity and finishes this one or shows a toast. Every stage writes into the
 * shared root field, so onCreate must assign it before any helper adds views.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PalmerDiscoveryActivity : AppCompatActivity() {

    /**
     * This is the one container every stage writes into. Each later stage calls removeAllViews
     * first, so no views from the previous stage remain. Because it is lateinit, any access before
     * onCreate assigns it throws.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The black frame sits behind the scroll view, so the window stays black even where the
        // content ends above the bottom of the screen.
        val frame = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        val scroll = ScrollView(this).apply {
            // Stretches root to at least the viewport height when the content is shorter than the
            // screen.
            isFillViewport = true
        }

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp. At density 2.0 this is 48 px on each side and 96 px at top
            // and bottom.
            setPadding(dp(24), dp(48), dp(24), dp(48))
        }
        scroll.addView(root)

        val title = TextView(this).apply {
            text = "PALMER AUTOMOTIVE"
            textSize = 28f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        root.addView(title)

        val subtitle = TextView(this).apply {
            text = "Hardware Discovery & Identity Link"
            textSize = 14f
            setTextColor(Color.rgb(200, 0, 0))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(40))
        }
        root.addView(subtitle)

        val info = TextView(this).apply {
            text = "Ensure your vehicle is in Park and MFAH Connectivity is enabled in the Palmer vehicle settings."
            setTextColor(Color.LTGRAY)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(dp(12), 0, dp(12), dp(32))
        }
        root.addView(info)

        val scanButton = Button(this).apply {
            text = "SCAN FOR VEHICLE"
            setTextColor(Color.WHITE)
            background = redBg()
            setOnClickListener { startDiscovery() }
        }
        // -1 is MATCH_PARENT for the width. The height is fixed at 56 dp, which is 168 px at
        // density 3.0.
        root.addView(scanButton, LinearLayout.LayoutParams(-1, dp(56)))

        // This runs after root is assigned and after the scan button is added, so the guide
        // appears below the button.
        addPalmerConnectionGuide()

        frame.addView(scroll)
        // The view tree is fully built before it is attached here.
        setContentView(frame)
    }

    /**
     * Appends an intro paragraph and then seven sections to root in call order. The first four
     * sections start open and the last three start collapsed.
     */
    private fun addPalmerConnectionGuide() {
        val gray = android.graphics.Color.rgb(200, 200, 200)
        val white = android.graphics.Color.WHITE

        val intro = TextView(this).apply {
            text = "VEHICLE CONNECTION GUIDE\nFollow these instructions before starting vehicle discovery. Connection and vehicle-control features require compatible hardware and verified authorization."
            textSize = 15f
            setTextColor(Color.WHITE)
            setPadding(dp(8), dp(22), dp(8), dp(8))
        }
        root.addView(intro)

        addSection(
            white = white,
            gray = gray,
            title = "1. Before you begin",
            body = """
            • Park in a safe location and shift the vehicle into PARK.
            • Sign in to your own MFAH account.
            • If your vehicle offers MFAH Connectivity, enable it in the vehicle settings.
            • Keep your phone near the vehicle and allow only the permissions the app requests.
            • Do not attempt setup while driving.
        """,
            expanded = true
        )

        addSection(
            white = white,
            gray = gray,
            title = "2. Scan for vehicle",
            body = """
            • Tap SCAN FOR VEHICLE above.
            • Wait for the discovery screen to respond.
            • The current app version displays a simulated discovery result after a delay; a real hardware connection has not been confirmed by this screen.
            • Do not interpret the words VEHICLE FOUND as proof of a physical connection.
        """,
            expanded = true
        )

        addSection(
            white = white,
            gray = gray,
            title = "3. Vehicle identification",
            body = """
            • The next screen asks for the last six characters of the VIN.
            • Find the VIN on the vehicle's documentation or identification plate.
            • Enter the requested characters carefully and never share your complete VIN publicly.
            • The current code checks the entry length only; it does not verify that the VIN belongs to a discovered vehicle.
        """,
            expanded = true
        )

        addSection(
            white = white,
            gray = gray,
            title = "4. Identity and authorization",
            body = """
            • Tap VERIFY & CONNECT only for a vehicle you own or are authorized to use.
            • A genuine connection must be approved by the vehicle and MFAH's server-side authorization system.
            • A screen transition or debug simulation is not proof of verified ownership or pairing.
            • Never approve an unfamiliar pairing or account-access request.
        """,
            expanded = true
        )

        addSection(
            white = white,
            gray = gray,
            title = "5. After a verified connection",
            body = """
            • Review the vehicle identity and connection status when supported.
            • Future supported services may include MFAH Navigator, diagnostics, maintenance, and communications.
            • Availability depends on the vehicle, installed hardware, subscriptions, and enabled integrations.
            • No remote control or connected service is enabled merely by opening this screen.
        """,
            expanded = false
        )

        addSection(
            white = white,
            gray = gray,
            title = "6. Troubleshooting",
            body = """
            • Confirm that the vehicle is in PARK and supported connectivity is enabled.
            • Check your account sign-in, phone connectivity, and requested permissions.
            • Keep the phone near the vehicle and retry only when safe.
            • If discovery or authorization fails, record the exact error for support.
            • A simulated discovery result cannot diagnose actual vehicle hardware.
        """,
            expanded = false
        )

        addSection(
            white = white,
            gray = gray,
            title = "7. Privacy and safety",
            body = """
            • Only connect vehicles you are authorized to access.
            • Do not use setup screens while driving.
            • Keep account credentials and verification codes private.
            • Disconnect or revoke access through supported account or vehicle settings when available.
            • Never rely on this screen for emergency vehicle control or safety-critical functions.
        """,
            expanded = false
        )
    }

    /**
     * Adds a header and body TextView pair to root. The header's trailing sign mirrors the body's
     * visibility: − when the body is shown and + when it is gone.
     */
    private fun addSection(
        white: Int,
        gray: Int,
        title: String,
        body: String,
        expanded: Boolean
    ) {
        val header = TextView(this).apply {
            text = "$title  ${if (expanded) "−" else "+"}"
            textSize = 18f
            setTextColor(white)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(dp(8), dp(18), dp(8), dp(12))
            isClickable = true
            isFocusable = true
            contentDescription = "Expand or collapse $title"
        }

        val content = TextView(this).apply {
            // trimIndent removes the blank first and last lines of the raw string and the
            // indentation common to all its lines, so each bullet starts at the left edge.
            text = body.trimIndent()
            textSize = 15f
            setTextColor(gray)
            // Adds dp(4) pixels of extra space between lines, with the spacing multiplier left at
            // 1.0.
            setLineSpacing(dp(4).toFloat(), 1.0f)
            setPadding(dp(12), dp(4), dp(12), dp(16))
            visibility = if (expanded) View.VISIBLE else View.GONE
        }

        // The toggle decides from the body's current visibility, not from a stored flag, so it
        // needs no state beyond the two views. For a section built with expanded=false, the body
        // starts GONE. The first tap gets open=true, shows the body and turns + into −. The next
        // tap reverses both.
        header.setOnClickListener {
            val open = content.visibility != View.VISIBLE
            content.visibility = if (open) View.VISIBLE else View.GONE
            header.text = "$title  ${if (open) "−" else "+"}"
        }

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The header is added before the body so the
        // body sits under its title.
        root.addView(header, LinearLayout.LayoutParams(-1, -2))
        root.addView(content, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Clearing root also removes the scan button, so it cannot be tapped again during the wait.
     */
    private fun startDiscovery() {
        root.removeAllViews()
        val loading = TextView(this).apply {
            text = "Searching for Palmer Hardware..."
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(0, dp(60), 0, 0)
        }
        root.addView(loading)

        // Passing progressBarStyleHorizontal as the default style attribute draws a horizontal
        // bar. It is indeterminate because no progress value is tracked.
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
        }
        root.addView(bar, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(20), 0, 0) })

        // lifecycleScope runs this block on the main thread and cancels it when the activity is
        // destroyed, so showVinInput never runs on a destroyed screen.
        lifecycleScope.launch {
            delay(3000)
            showVinInput()
        }
    }

    /**
     * This is the second stage. It clears root and builds a heading, a VIN field and the connect
     * button.
     */
    private fun showVinInput() {
        root.removeAllViews()
        val found = TextView(this).apply {
            text = "VEHICLE FOUND"
            setTextColor(Color.GREEN)
            textSize = 20f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(16))
        }
        root.addView(found)

        val input = EditText(this).apply {
            hint = "Enter Last 6 of VIN"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            background = inputBg()
            setPadding(dp(16), dp(16), dp(16), dp(16))
            gravity = Gravity.CENTER
            textSize = 24f
            // LengthFilter refuses input beyond 6 characters, so the length check in the click
            // handler passes only when the field is full.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
        }
        root.addView(input, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(20)) })

        val connect = Button(this).apply {
            text = "VERIFY & CONNECT"
            setTextColor(Color.WHITE)
            background = redBg()
            setOnClickListener {
                // The text is read when the button is clicked, not when the listener is created.
                if (input.text.length == 6) {
                    finalizeConnection()
                } else {
                    Toast.makeText(this@PalmerDiscoveryActivity, "6 digits required", Toast.LENGTH_SHORT).show()
                }
            }
        }
        root.addView(connect, LinearLayout.LayoutParams(-1, dp(56)))
    }

    /**
     * The request runs inside lifecycleScope. The response is checked for an "authorized" flag
     * read with false as the default, so a missing flag counts as a refusal.
     */
    private fun finalizeConnection() {
        val vin = "SIMULATED_VIN"
        lifecycleScope.launch {
            try {
                val resp = MfahPstnRepository.authorizeVehicle(vin)
                if (resp.optBoolean("authorized", false)) {
                    Toast.makeText(this@PalmerDiscoveryActivity, "Vehicle linked successfully.", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@PalmerDiscoveryActivity, PalmerAutomotiveActivity::class.java))
                    // finish removes this activity, so pressing Back on the automotive screen does
                    // not return to discovery.
                    finish()
                } else {
                    Toast.makeText(this@PalmerDiscoveryActivity, "Vehicle authorization failed. Business plan required.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Authorization simulation for developers
                if (isDebuggableBuild()) {
                    Toast.makeText(this@PalmerDiscoveryActivity, "Simulation mode: Accessing Palmer Interface.", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@PalmerDiscoveryActivity, PalmerAutomotiveActivity::class.java))
                    finish()
                } else {
                    // userMessage turns the caught exception into the text shown after the colon.
                    Toast.makeText(this@PalmerDiscoveryActivity, "Authorization failed: ${MfahPstnRepository.userMessage(e)}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Tests only the FLAG_DEBUGGABLE bit of the application flags. Other bits being set does not
     * change the result.
     */
    internal fun isDebuggableBuild(): Boolean {
        return (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Converts the given value to pixels by multiplying by the display density and truncating. For
     * example, 1 at density 1.5 gives 1.5, which truncates to 1.
     */
    private fun dp(px: Int): Int = (px * resources.displayMetrics.density).toInt()

    /**
     * Creates a new drawable on each call, so each button gets its own instance with 12 dp rounded
     * corners.
     */
    private fun redBg() = GradientDrawable().apply {
        setColor(Color.rgb(180, 0, 0))
        cornerRadius = dp(12).toFloat()
    }

    /**
     * Dark fill with a 1 dp gray outline and the same 12 dp corner radius as the buttons.
     */
    private fun inputBg() = GradientDrawable().apply {
        setColor(Color.rgb(20, 20, 25))
        cornerRadius = dp(12).toFloat()
        setStroke(dp(1), Color.rgb(60, 60, 60))
    }
}
