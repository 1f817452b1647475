/*
 * Runs an on-screen rehearsal of a conference host desk, keeping a name roster, a raised-hand
 * queue, one current speaker and a list of typed messages in memory. onCreate builds one scrolling
 * column of headings, inputs, buttons and three empty section boxes. Every button handler edits
 * that state and then calls refresh, which clears and redraws the roster, queue and message boxes
 * and the status line. The boxes and status view must exist before the first refresh, so that call
 * comes last in onCreate, and small helpers append views to the column or to a given box.
 */
package com.raltefen

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Local, non-broadcast host rehearsal of a roster, speaker queue and message board.
 * It does not connect to chat or media.
 */
class MfahConferenceControlDeskActivity : AppCompatActivity() {
    /**
     * Vertical container that heading, text, input, button and sectionBox append to, so the call
     * order in onCreate sets the order on screen.
     */
    private lateinit var column: LinearLayout
    private lateinit var status: TextView
    private lateinit var participantInput: EditText
    private lateinit var messageInput: EditText
    private lateinit var rosterBox: LinearLayout
    private lateinit var queueBox: LinearLayout
    private lateinit var messageBox: LinearLayout

    /**
     * Names are unique ignoring case: once "Ann" is listed, the add handler rejects "ann".
     */
    private val roster = mutableListOf<String>()
    /**
     * Names with raised hands, in request order. A name is never both here and in currentSpeaker,
     * because granting removes it from this list first and the request button is hidden in either
     * case.
     */
    private val hands = mutableListOf<String>()
    /**
     * Holds at most one speaker, with null meaning none. Granting another turn is refused until
     * this is cleared.
     */
    private var currentSpeaker: String? = null
    /**
     * Each entry pairs an author with the message text, and the post handler always uses the same
     * host author.
     */
    private val messages = mutableListOf<Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ScrollView(this).apply { setBackgroundColor(Color.rgb(10, 10, 14)) }
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(20), dp(18), dp(42))
        }
        root.addView(column)
        setContentView(root)

        heading("MFAH CONFERENCE CONTROL DESK")
        text("STAGE 3 - ON-DEVICE HOST REHEARSAL. This is not a live room. Only names entered on this phone appear. No microphone, camera, chat or ticket connection is made.")
        // Kept so refresh can rewrite it; this first text is replaced as soon as refresh runs.
        status = text("SESSION: Rehearsal only | Remote participants: 0 | Live media: OFF")

        heading("1. Host rehearsal roster")
        participantInput = input("Enter a rehearsal participant name")
        button("ADD REHEARSAL PARTICIPANT") {
            // The input is trimmed before the checks, so a name made only of spaces counts as
            // empty and the 60-character limit applies to the trimmed length.
            val name = participantInput.text.toString().trim()
            when {
                name.isEmpty() -> toast("Enter a name first")
                name.length > 60 -> toast("Use a name of 60 characters or fewer")
                roster.any { it.equals(name, ignoreCase = true) } -> toast("That name is already listed")
                else -> {
                    roster += name
                    participantInput.text.clear()
                    refresh()
                }
            }
        }
        // Created empty, directly below the add button, and filled by refresh.
        rosterBox = sectionBox()

        heading("2. Raise-hand and speaker queue")
        text("Tap REQUEST HAND beside a rehearsal name. The host can grant or revoke a rehearsal speaking turn. This never activates anyone's microphone.")
        queueBox = sectionBox()

        heading("3. Local typing board")
        text("Rehearsal messages appear only on this device. They are NOT delivered to other users or saved to a server.")
        messageInput = input("Type a local rehearsal message", multiline = true)
        button("POST LOCAL REHEARSAL MESSAGE") {
            // Trimmed first, so the 500-character limit counts the text without surrounding
            // whitespace.
            val msg = messageInput.text.toString().trim()
            when {
                msg.isEmpty() -> toast("Enter a message first")
                msg.length > 500 -> toast("Keep messages within 500 characters")
                else -> {
                    messages += "HOST (LOCAL)" to msg
                    messageInput.text.clear(); refresh()
                }
            }
        }
        messageBox = sectionBox()

        heading("4. Real service readiness")
        button("VIEW LIVE-CONFERENCE REQUIREMENTS") { AlertDialog.Builder(this).setTitle("Live integration not connected").setMessage("Before remote participants can join, MFAH needs: authenticated conference IDs and server-managed roles; provider-issued short-lived audio/video tokens; server-verified paid entitlements; real-time hand/chat moderation; camera/mic consent; privacy and recording controls; tested network and error handling. No client-side switch may grant paid access.").setPositiveButton("CLOSE", null).show() }
        // Clearing resets all four pieces of state, and refresh then shows the empty-state labels
        // again.
        button("CLEAR REHEARSAL SESSION") { AlertDialog.Builder(this).setTitle("Clear local rehearsal?").setMessage("This removes the rehearsal roster, hand queue and local messages from this screen. It does not change your conference application, Studio notes or existing Rooms.").setNegativeButton("CANCEL", null).setPositiveButton("CLEAR") { _, _ -> roster.clear(); hands.clear(); messages.clear(); currentSpeaker = null; refresh() }.show() }
        // This first draw needs status and all three boxes assigned above, because refresh reads
        // those lateinit fields.
        refresh()
    }

    /**
     * Rebuilds each box from scratch on every call, so views and click listeners from the previous
     * pass are discarded and no view keeps state of its own.
     */
    private fun refresh() {
        rosterBox.removeAllViews()
        if (roster.isEmpty()) rosterBox.label("No rehearsal participants added")
        roster.toList().forEach { name ->
            rosterBox.label(name + if (currentSpeaker == name) "  |  SPEAKING TURN (LOCAL)" else if (hands.contains(name)) "  |  HAND RAISED (LOCAL)" else "")
            // Hidden while the name already waits or speaks, so a name cannot enter hands twice.
            if (!hands.contains(name) && currentSpeaker != name) rosterBox.smallButton("REQUEST HAND - $name") { hands += name; refresh() }
            // Removal also drops the name from the queue and from the speaker slot, so neither
            // refers to a name that is no longer listed.
            rosterBox.smallButton("REMOVE - $name") { roster.remove(name); hands.remove(name); if (currentSpeaker == name) currentSpeaker = null; refresh() }
        }
        queueBox.removeAllViews()
        queueBox.label("Current speaking turn: ${currentSpeaker ?: "None"}")
        if (currentSpeaker != null) queueBox.smallButton("END LOCAL SPEAKING TURN") { currentSpeaker = null; refresh() }
        if (hands.isEmpty()) queueBox.label("No raised hands")
        // Each waiting name gets grant and lower buttons. Grant is refused with a toast while
        // someone speaks, leaving the hand raised; otherwise it moves the name from hands into
        // currentSpeaker.
        hands.toList().forEach { name -> queueBox.label("Waiting: $name"); queueBox.smallButton("GRANT REHEARSAL TURN - $name") { if (currentSpeaker != null) toast("End the current speaking turn first") else { hands.remove(name); currentSpeaker = name; refresh() } }; queueBox.smallButton("LOWER HAND - $name") { hands.remove(name); refresh() } }
        messageBox.removeAllViews()
        if (messages.isEmpty()) messageBox.label("No local rehearsal messages")
        messages.forEach { (who, msg) -> messageBox.label("$who: $msg") }
        // Only the roster count varies; the remote count and the media state are fixed text.
        status.text = "SESSION: Rehearsal only | Local names: ${roster.size} | Remote participants: 0 | Live media: OFF"
    }

    private fun heading(value: String) { column.addView(TextView(this).apply { text = value; textSize = 20f; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD); setPadding(0, dp(22), 0, dp(8)) }) }
    /**
     * Returns the view it adds so the caller can keep a reference, as onCreate does for status.
     */
    private fun text(value: String): TextView = TextView(this).apply { text = value; textSize = 14f; setTextColor(Color.LTGRAY); setPadding(0, dp(5), 0, dp(10)); column.addView(this) }
    /**
     * Widths and heights of -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Multiline inputs show at
     * least three lines, with text starting at the top.
     */
    private fun input(hintText: String, multiline: Boolean = false): EditText = EditText(this).apply { hint = hintText; setHintTextColor(Color.GRAY); setTextColor(Color.WHITE); background = darkBg(); setPadding(dp(12), dp(12), dp(12), dp(12)); if (multiline) { minLines = 3; gravity = Gravity.TOP; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }; column.addView(this, LinearLayout.LayoutParams(-1, -2)) }
    private fun sectionBox(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(10), dp(10), dp(10)); background = darkBg(); column.addView(this, LinearLayout.LayoutParams(-1, -2)) }
    /**
     * Adds the label to the receiving box, not to column. The TextView takes the activity as its
     * Context because this refers to the LinearLayout here.
     */
    private fun LinearLayout.label(value: String) { addView(TextView(this@MfahConferenceControlDeskActivity).apply { text = value; textSize = 14f; setTextColor(Color.WHITE); setPadding(dp(3), dp(8), dp(3), dp(8)) }) }
    private fun button(value: String, action: () -> Unit) { column.addView(makeButton(value, action), LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(10) }) }
    /**
     * Builds the same button as button, but 48 dp tall and added to the receiving box.
     */
    private fun LinearLayout.smallButton(value: String, action: () -> Unit) { addView(makeButton(value, action), LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(5) }) }
    private fun makeButton(value: String, action: () -> Unit) = Button(this).apply { text = value; textSize = 12f; setTextColor(Color.WHITE); background = GradientDrawable().apply { setColor(Color.rgb(151, 0, 0)); cornerRadius = dp(10).toFloat() }; setOnClickListener { action() } }
    private fun darkBg() = GradientDrawable().apply { setColor(Color.rgb(28, 28, 34)); cornerRadius = dp(10).toFloat(); setStroke(dp(1), Color.rgb(95, 62, 62)) }
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    /**
     * Converts density-independent pixels to pixels and truncates the result: at density 2.75,
     * dp(18) is 49.5 and becomes 49.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
