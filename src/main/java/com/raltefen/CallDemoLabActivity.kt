/*
 * Builds a scrollable debug page entirely in code: person tiles, paired buttons that open
 * CallDemoActivity in voice or video, group and incoming modes or post a notification preview, and
 * a chat box that only appends bubbles on screen. onCreate must assign root before section, pair
 * or the tile rows run, because those helpers append to it. The signed-in user's tile is drawn
 * first with placeholder text. A coroutine on lifecycleScope then fills in the profile ID and
 * calling number, finding the text views by child index.
 */
package com.raltefen

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.launch

/**
 * DEBUG-ONLY visual UI demo lab. It is a plain page of buttons that launch
 * CallDemoActivity in different UI modes, plus a local-only demo chat.
 */
class CallDemoLabActivity : AppCompatActivity() {
    /**
     * Multiplies by display density and truncates toward zero; for example 16 at density 2.75
     * gives 44 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Shared factory for every label on the page; size goes through the textSize setter, which
     * treats it as sp.
     */
    private fun text(t: String, size: Float = 14f, color: Int = Color.WHITE, bold: Boolean = false) =
        TextView(this).apply {
            text = t; textSize = size; setTextColor(color)
            if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }

    /**
     * Every button gets the same red background and white text, and its label is shown in capitals
     * whatever case is passed.
     */
    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = true
        setOnClickListener { onClick() }
        setBackgroundColor(Color.parseColor("#B71C1C")); setTextColor(Color.WHITE)
    }

    /**
     * Appends the header straight to root, so it fails with an uninitialized lateinit error if
     * called before onCreate assigns root.
     */
    private fun section(title: String) = root.addView(
        text(title, 16f, Color.parseColor("#FF4646"), bold = true).apply { setPadding(0, dp(20), 0, dp(6)) }
    )

    /**
     * Shows the bundled drawable at 56dp square; the oval outline sized from the view's own width
     * and height, together with clipToOutline, crops it to a circle.
     */
    private fun avatar(): ImageView = ImageView(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(56), dp(56)).apply { marginEnd = dp(12) }
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageResource(R.drawable.mfah_logo)
        setBackgroundColor(Color.parseColor("#222222"))
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) { o.setOval(0, 0, v.width, v.height) }
        }
    }

    /**
     * Child 0 is the avatar and child 1 is a vertical column holding name, profile ID and number
     * at indices 0, 1 and 2. The asynchronous update in onCreate depends on these positions.
     */
    private fun personRow(name: String, profileId: String, number: String, photoUrl: String? = null) =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8)); setBackgroundColor(Color.parseColor("#1AFFFFFF"))
            val av = avatar()
            addView(av)
            // A null or blank URL keeps the drawable placeholder; otherwise Glide loads the photo
            // into the same view.
            if (!photoUrl.isNullOrBlank()) {
                Glide.with(this@CallDemoLabActivity).load(photoUrl).circleCrop().into(av)
            }
            val col = LinearLayout(this@CallDemoLabActivity).apply { orientation = LinearLayout.VERTICAL }
            col.addView(text(name, 17f, Color.WHITE, bold = true))
            col.addView(text("Profile ID: $profileId", 12f, Color.LTGRAY))
            col.addView(text(number, 12f, Color.parseColor("#FFB4B4")))
            // Zero width with weight 1 gives the text column all the space left after the avatar.
            addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(6) }
        }

    /**
     * Content column that every section, tile and button row is appended to.
     */
    private lateinit var root: LinearLayout
    private lateinit var chat: LinearLayout
    /**
     * Fixed-height viewport around chat, scrolled to the bottom after each local send.
     */
    private lateinit var chatScroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.BLACK); isFillViewport = true
        }
        // Centered, max-width content column so the demo lab does not stretch into a
        // wide smear on large screens.
        val outer = FrameLayout(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(24), dp(16), dp(32))
        }
        // Width cap: with maxW = 1280 px at density 2, a 1080 px phone gets MATCH_PARENT. A 2560
        // px tablet gets a 1280 px column centred by the gravity below.
        val maxW = dp(640)
        val screenW = resources.displayMetrics.widthPixels
        outer.addView(
            root,
            FrameLayout.LayoutParams(
                if (screenW > maxW) maxW else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
            )
        )
        scroll.addView(outer)
        setContentView(scroll)

        root.addView(text("MFAH TEST USER - DEBUG DEMO LAB", 22f, Color.WHITE, bold = true))
        root.addView(text(
            "DEBUG build only. Everything here is LOCAL: no Firestore call, message, user or " +
            "number is created and no other device is contacted. It lets you inspect and " +
            "operate the calling UI on this one phone. It does NOT test remote audio/video, " +
            "WebRTC connectivity, push delivery, locked-screen ringing, TURN or multi-device " +
            "calling.", 12f, Color.parseColor("#FFB4B4")
        ).apply { setPadding(0, dp(8), 0, 0) })

        // ── People in this messenger ──
        section("WHO'S IN THIS MESSENGER")
        // currentUser is null when nobody is signed in; the name then falls back to "You" and no
        // photo URL is passed.
        val me = FirebaseAuth.getInstance().currentUser
        val myRow = personRow(
            me?.displayName ?: "You", "loading...", "Calling number: loading... (private - only you)",
            photoUrl = me?.photoUrl?.toString()
        )
        root.addView(myRow)
        // Any leading "MFAH " from display is stripped and then written once explicitly, so the
        // prefix never appears twice.
        root.addView(personRow(
            "MFAH Test User", "MFAH_TEST_USER_ID",
            "MFAH ${MfahNumberRepository.display("0000000018").removePrefix("MFAH ")} " +
            "- reserved DEBUG number (not a real member, not a phone number)"
        ))
        // 'A' + i yields the Char A, B or C, giving IDs DEMO_MEMBER_A to DEMO_MEMBER_C.
        listOf("Demo Member A", "Demo Member B", "Demo Member C").forEachIndexed { i, n ->
            root.addView(personRow(n, "DEMO_MEMBER_${'A' + i}", "No calling number (demo-only group tile)"))
        }
        // Real values fill in asynchronously.
        lifecycleScope.launch {
            // Any exception is swallowed. A null result, a null ID or a blank ID all become
            // "unavailable".
            val id = runCatching { MFAHIdentitySync.syncIdentity()?.mfahUserId }.getOrNull()
                .orEmpty().ifBlank { "unavailable" }
            // Three outcomes: a formatted number, the "not activated" text when mine() returns
            // null, or the "not available" text when either call throws.
            val num = runCatching {
                MfahNumberRepository.mine()?.let { MfahNumberRepository.display(it) } ?: "not activated yet (Profile > Calling & Privacy)"
            }.getOrElse { "not available - MFAH calling service not deployed/reachable" }
            // These casts assume the personRow layout. Reordering its children would throw
            // ClassCastException here or overwrite the wrong line.
            val col = myRow.getChildAt(1) as LinearLayout
            (col.getChildAt(1) as TextView).text = "Profile ID: $id"
            (col.getChildAt(2) as TextView).text = "My calling number: $num (private)"
        }

        section("OUTGOING CALL TO MFAH TEST USER")
        // Arguments to launch are (video, group, incoming).
        pair("VOICE CALL", { launch(false, false, false) }, "VIDEO CALL", { launch(true, false, false) })

        section("INCOMING CALL SCREEN")
        pair("INCOMING VOICE", { launch(false, false, true) }, "INCOMING VIDEO", { launch(true, false, true) })

        section("INCOMING-CALL NOTIFICATION PREVIEW")
        // Posts a system notification rather than opening a screen, and may first ask for
        // notification permission.
        pair("NOTIFY VOICE", { notify(false) }, "NOTIFY VIDEO", { notify(true) })

        section("GROUP CALL UI / PARTICIPANT LAYOUT")
        pair("GROUP VOICE", { launch(false, true, false) }, "GROUP VIDEO", { launch(true, true, false) })

        section("MESSAGING SCREEN (LOCAL ONLY)")
        // The chat sits in its own 220dp ScrollView nested inside the page scroll, so long chats
        // scroll inside the box.
        chatScroll = ScrollView(this)
        chat = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(8), dp(8), dp(8))
            setBackgroundColor(Color.parseColor("#14FFFFFF"))
        }
        chatScroll.addView(chat)
        root.addView(chatScroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(220)))
        chat.addView(text("Local demo chat - messages stay on this screen and are never sent.",
            12f, Color.GRAY))
        val input = EditText(this).apply {
            hint = "Type a message"; setTextColor(Color.WHITE); setHintTextColor(Color.GRAY)
        }
        val send = button("SEND (LOCAL)") {
            // Input is trimmed, so empty or whitespace-only text adds nothing and leaves the field
            // unchanged.
            val m = input.text.toString().trim()
            if (m.isNotEmpty()) {
                chat.addView(text("You: $m\n(local demo - not sent)", 14f, Color.WHITE).apply {
                    setPadding(dp(10), dp(6), dp(10), dp(6))
                    setBackgroundColor(Color.parseColor("#7F1D1D"))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.END; topMargin = dp(6) }
                })
                input.setText("")
                // Posting defers the scroll until the new bubble has been laid out; an immediate
                // fullScroll would stop short of it.
                chatScroll.post { chatScroll.fullScroll(View.FOCUS_DOWN) }
            }
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(send)
        })

        section("VERIFICATION STATUS (this demo)")
        root.addView(text(
            "UI DEMO: inspect on this phone.\n" +
            "LOCAL CONTROLS: mute / speaker / camera / flip / end / timer are exercised locally.\n" +
            "REAL 1:1 CALL: NOT TESTED\nREAL GROUP CALL: NOT TESTED\nPUSH: NOT TESTED\n" +
            "LOCKED-SCREEN RINGING: NOT TESTED\nTURN: NOT TESTED", 12f, Color.LTGRAY))

        root.addView(button("BACK") { finish() })
    }

    /**
     * Two equal-weight buttons, each with a 4dp inner margin, leaving an 8dp gap between them.
     */
    private fun pair(l1: String, a1: () -> Unit, l2: String, a2: () -> Unit) {
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button(l1, a1), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = dp(4) })
            addView(button(l2, a2), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = dp(4) })
        })
    }

    /**
     * The three flags go to CallDemoActivity.intent in the same order they are received.
     */
    private fun launch(video: Boolean, group: Boolean, incoming: Boolean) {
        startActivity(CallDemoActivity.intent(this, video, group, incoming))
    }

    private fun notify(video: Boolean) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33; older versions post
        // without asking.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 55 is never handled here, so after granting the user must tap again, as
            // the toast says.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 55)
            Toast.makeText(this, "Allow notifications, then tap again", Toast.LENGTH_LONG).show()
            return
        }
        // Reached only once permission is granted or not required.
        CallDemoActivity.showNotificationPreview(this, video)
        Toast.makeText(this, "Pull down the notification shade to see the preview", Toast.LENGTH_LONG).show()
    }
}
