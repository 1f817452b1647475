/*
 * Builds a friends section into a caller-supplied LinearLayout from two Firestore snapshot
 * listeners: pending invitations addressed to the signed-in user, and that user's accepted
 * friends. Each invitation or friend row triggers a further read of the other user's profile
 * document, which arrives asynchronously. Generation counters tag each snapshot pass so late
 * profile results from an older pass are dropped. Button taps only invoke the constructor
 * callbacks, so accepting, messaging and calling happen elsewhere. Call attach once with a
 * signed-in user, and call close to detach every listener.
 */
package com.raltefen

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/** Adds friend invitations and an accepted-friend phone book with call/message/profile actions to a layout. */
class MFAHFriendsEnhancements(
    private val context: Context,
    private val onProfile: (String, String) -> Unit,
    private val onMessage: (String, String) -> Unit,
    private val onCall: (String, Boolean) -> Unit,
    private val onRespond: (String, String, Boolean) -> Unit
) {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Holds the two top-level query listeners, which live until close.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Holds one profile listener per friend. These are replaced on every friends snapshot and so
     * are tracked apart from the top-level listeners.
     */
    private val contactProfileListeners = mutableListOf<ListenerRegistration>()
    /**
     * Each snapshot increments its counter, and async callbacks compare the value they captured
     * against it to detect that a newer snapshot or close has happened.
     */
    private var pendingGeneration = 0
    private var contactsGeneration = 0
    private val pending = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val contacts = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private val count = TextView(context).apply { setTextColor(android.graphics.Color.WHITE); textSize = 19f; typeface = android.graphics.Typeface.DEFAULT_BOLD }
    private val status = TextView(context).apply { setTextColor(android.graphics.Color.LTGRAY); textSize = 13f }

    fun attach(root: LinearLayout) {
        // Without a signed-in user nothing is added and no listener is registered.
        val uid = auth.currentUser?.uid ?: return
        root.addView(count)
        root.addView(pending)
        root.addView(TextView(context).apply { text = "MY MFAH PHONE BOOK  •  SWIPE FRIENDS"; textSize = 20f; typeface = android.graphics.Typeface.DEFAULT_BOLD; setTextColor(android.graphics.Color.WHITE); setPadding(0, 28, 0, 12); setOnClickListener { context.startActivity(Intent(context, MFAHPhoneBookActivity::class.java)) }; contentDescription = "Open MFAH Phone Book Roller Deck" })
        root.addView(HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; addView(contacts) })
        root.addView(status)

        listeners += db.collection("friendRequests").whereEqualTo("toUserId", uid).addSnapshotListener { snap, error ->
            pendingGeneration++
            val requestGeneration = pendingGeneration
            // Old cards are cleared before the error check, so an error leaves the list empty
            // rather than stale.
            pending.removeAllViews()
            if (error != null) { count.text = "Invitations unavailable"; return@addSnapshotListener }
            // Status is filtered client-side, ignoring case, so the query returns every request to
            // this user whatever its state.
            val rows = snap?.documents.orEmpty().filter { it.getString("status").equals("PENDING", true) }
            count.text = "FRIEND INVITATIONS (${rows.size})"
            if (rows.isEmpty()) pending.addView(label("No pending invitations"))
            rows.forEach { request ->
                val fromUserId = request.getString("fromUserId").orEmpty()
                // Skips malformed or self-sent requests, although they still count in the header
                // total above.
                if (fromUserId.isBlank() || fromUserId == uid) return@forEach
                // Profile reads finish in any order, so cards appear in completion order rather
                // than snapshot order.
                db.collection("users").document(fromUserId).get().addOnSuccessListener { sender ->
                    if (requestGeneration != pendingGeneration || !sender.exists()) return@addOnSuccessListener
                    // Skip requests that already have a card.
                    if (pending.findViewWithTag<View>(request.id) != null) return@addOnSuccessListener
                    // Name fallback order is the profile displayName, then the request's
                    // fromUserName, then "MFAH Member".
                    val senderName = sender.getString("displayName").orEmpty().ifBlank { request.getString("fromUserName").orEmpty().ifBlank { "MFAH Member" } }
                    val row = card().apply { tag = request.id }
                    addProfile(row, sender.getString("photoUrl"), senderName, sender.getString("mfahUserId"), null, null)
                    row.addView(label("Wants to be your friend"))
                    val decision = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                    // Both buttons get weight 1 with zero width, so they split the row evenly.
                    decision.addView(action("DECLINE") { onRespond(request.id, fromUserId, false) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    decision.addView(action("ACCEPT") { onRespond(request.id, fromUserId, true) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    row.addView(decision)
                    pending.addView(row)
                }
            }
        }

        listeners += db.collection("users").document(uid).collection("friends").addSnapshotListener { snap, error ->
            contactsGeneration++
            val activeGeneration = contactsGeneration
            // Every per-friend listener from the previous snapshot is removed before new ones are
            // made, so each friend has at most one live listener.
            contactProfileListeners.forEach { it.remove() }
            contactProfileListeners.clear()
            contacts.removeAllViews()
            if (error != null) { status.text = "Phone book unavailable: ${error.message}"; return@addSnapshotListener }
            // The friend with this exact document ID is excluded from both the count and the
            // cards.
            val docs = snap?.documents.orEmpty().filterNot { it.id == "MFAH_TEST_USER_ID" }
            // The suffix handles the singular: 1 gives "1 accepted friend", while 0 or 3 give "0
            // accepted friends" or "3 accepted friends".
            status.text = "${docs.size} accepted friend${if (docs.size == 1) "" else "s"}"
            if (docs.isEmpty()) contacts.addView(label("No accepted friends yet"))
            docs.forEach { relationship ->
                var renderedCard: LinearLayout? = null
                val listener = db.collection("users").document(relationship.id)
                    .addSnapshotListener { user, userError ->
                        if (activeGeneration != contactsGeneration || userError != null || user == null || !user.exists()) {
                            return@addSnapshotListener
                        }
                        val friendName = user.getString("displayName").orEmpty()
                            .ifBlank { relationship.getString("displayName").orEmpty().ifBlank { "MFAH Member" } }
                        // Each privacy flag must be exactly true; a missing or false flag hides
                        // the field.
                        val friendNumber = if (user.getBoolean("shareMfahNumberWithFriends") == true) user.getString("mfahNumber") else null
                        // lastSeen is read as epoch milliseconds and shown through Date.toString,
                        // using the device's default time zone.
                        val lastActive = if (user.getBoolean("shareLastActive") == true) user.getLong("lastSeen")?.let { java.util.Date(it) }?.toString() else null
                        val online = if (user.getBoolean("shareOnlineStatus") == true) user.getBoolean("online") else null
                        val presence = when (online) {
                            true -> "● Online"
                            false -> "Offline"
                            null -> null
                        }

                        val item = card().apply {
                            // These new params replace the ones set in card, giving a fixed 280dp
                            // width with a right margin in place of the bottom margin.
                            layoutParams = LinearLayout.LayoutParams(dp(280), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                rightMargin = dp(12)
                            }
                        }
                        addProfile(item, user.getString("photoUrl"), friendName, user.getString("mfahUserId"), friendNumber, presence)
                        if (lastActive != null) item.addView(label("Last active: $lastActive"))
                        item.addView(action("MESSAGE") { onMessage(relationship.id, friendName) })
                        item.addView(action("CALL") { onCall(relationship.id, false) })
                        item.addView(action("VIDEO") { onCall(relationship.id, true) })
                        item.addView(action("PROFILE") { onProfile(relationship.id, friendName) })
                        // The refreshed card is added at the end. For friends A, B and C, an
                        // update to A reorders the row to B, C, A.
                        renderedCard?.let { contacts.removeView(it) }
                        contacts.addView(item)
                        renderedCard = item
                    }
                contactProfileListeners += listener
            }
        }
    }

    /**
     * Builds a header row with a 58dp avatar and a text column; the ID, number and presence lines
     * appear only when present.
     */
    private fun addProfile(parent: LinearLayout, photo: String?, name: String, id: String?, number: String?, presence: String?) {
        val header = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val image = ImageView(context).apply { setBackgroundColor(android.graphics.Color.DKGRAY); scaleType = ImageView.ScaleType.CENTER_CROP }
        header.addView(image, LinearLayout.LayoutParams(dp(58), dp(58)))
        // With no photo the dark gray background stays as the placeholder.
        if (!photo.isNullOrBlank()) Glide.with(context).load(photo).circleCrop().into(image)
        val copy = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0) }
        copy.addView(label(name, true))
        if (!id.isNullOrBlank()) copy.addView(label("MFAH ID: $id"))
        if (!number.isNullOrBlank()) copy.addView(label("MFAH Number: $number"))
        if (presence != null) copy.addView(label(presence))
        header.addView(copy)
        parent.addView(header)
    }

    /**
     * Strong labels are 18sp, bold and white; others are 14sp and light gray.
     */
    private fun label(value: String, strong: Boolean = false) = TextView(context).apply {
        text = value; textSize = if (strong) 18f else 14f; setTextColor(if (strong) android.graphics.Color.WHITE else android.graphics.Color.LTGRAY)
        if (strong) typeface = android.graphics.Typeface.DEFAULT_BOLD
        setPadding(dp(4), dp(7), dp(4), dp(7))
    }

    /**
     * Every card gets wrap-content params with a 12dp bottom margin, which callers may replace.
     */
    private fun card() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(14))
        background = GradientDrawable().apply { setColor(android.graphics.Color.rgb(25, 25, 31)); cornerRadius = dp(18).toFloat(); setStroke(dp(1), android.graphics.Color.rgb(88, 88, 96)) }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(12) }
    }

    private fun action(text: String, click: () -> Unit) = Button(context).apply { setText(text); isAllCaps = false; setOnClickListener { click() } }

    /**
     * The result is truncated toward zero: at density 2.75, dp(58) gives 159 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Bumping both generations makes profile reads still in flight ignore their results. Views
     * already added stay in the root layout.
     */
    fun close() {
        contactProfileListeners.forEach { it.remove() }
        contactProfileListeners.clear()
        pendingGeneration++
        contactsGeneration++
        listeners.forEach { it.remove() }
        listeners.clear()
    }
}
