/*
 * Shows a full-screen incoming-call overlay above the activity's content and fills in caller
 * portraits as call data arrives. show() builds the layout once, attaches it to the host and
 * listens to the call's Firestore document. Each snapshot loads portraits from user documents and,
 * for one-to-one calls, also asks an HTTP service for a verified caller photo. The overlay field
 * acts as the shared liveness flag: async callbacks check it and stop once dismiss() has cleared
 * it. dismiss() removes the listener, detaches the overlay and empties frames, so show() can build
 * it again.
 */
package com.raltefen

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The answer and decline callbacks are run directly by the buttons; the overlay does not hide
 * itself, so hiding it takes a call to dismiss().
 */
class MFAHPresenceIncomingView(
    private val activity: Activity,
    private val roomId: String,
    private val callerName: String,
    private val groupTitle: String,
    private val video: Boolean,
    private val group: Boolean,
    private val answer: () -> Unit,
    private val decline: () -> Unit,
) {
    /**
     * The overlay is added as the last child of the activity's content FrameLayout, so it draws
     * above everything already there.
     */
    private val host: FrameLayout = activity.findViewById(android.R.id.content)
    private val db = FirebaseFirestore.getInstance()
    private var listener: ListenerRegistration? = null
    /**
     * Non-null only between show() and dismiss(); show() uses it to refuse a second build.
     */
    private var overlay: View? = null
    /**
     * Portrait containers in display order: one for a direct call, three for a group call.
     * Snapshot members are matched to these by index.
     */
    private val frames = mutableListOf<FrameLayout>()

    private val navy = Color.rgb(7, 19, 34)
    private val surface = Color.rgb(17, 34, 53)
    private val gold = Color.rgb(199, 165, 104)
    private val ivory = Color.rgb(245, 246, 247)
    private val subdued = Color.rgb(163, 178, 192)

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 11 dp gives 16.5 +
     * 0.5 = 17 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The radius is in dp. A 1 dp border is drawn only when a stroke colour is given.
     */
    private fun shape(fill: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(radius).toFloat()
        stroke?.let { setStroke(dp(1), it) }
    }

    /**
     * Turning off font padding keeps the text's height tight, so the spacers alone set the gaps.
     */
    private fun label(value: String, size: Float, color: Int = ivory, bold: Boolean = false) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        includeFontPadding = false
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * Width is 1 px and only the height matters, since these sit in the vertical card.
     */
    private fun spacer(h: Int) = View(activity).apply { layoutParams = LinearLayout.LayoutParams(1, dp(h)) }

    /**
     * A radius of half the size makes the square frame a circle, and clipToOutline crops the image
     * to it. The logo stays visible until a photo loads. The "portrait" tag is how both photo
     * loaders find the ImageView.
     */
    private fun portrait(size: Int) = FrameLayout(activity).apply {
        background = shape(surface, size / 2, Color.rgb(57, 76, 96))
        clipToOutline = true
        addView(ImageView(activity).apply {
            tag = "portrait"
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.mfah_logo)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Does nothing for a blank uid. The URL comes from the first non-blank field among the four
     * keys, checked in list order. A failed read or a missing field leaves the placeholder in
     * place.
     */
    private fun photo(frame: FrameLayout, uid: String) {
        if (uid.isBlank()) return
        db.collection("users").document(uid).get().addOnSuccessListener { doc ->
            if (overlay == null) return@addOnSuccessListener
            val url = listOf("photoUrl", "profilePhotoUrl", "profileImageUrl", "profileImage").firstNotNullOfOrNull { key ->
                doc.getString(key)?.takeIf(String::isNotBlank)
            }
            val image = frame.findViewWithTag<ImageView>("portrait") ?: return@addOnSuccessListener
            // Other URL schemes are ignored, and the placeholder stays.
            if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                Glide.with(activity).load(url).centerCrop().into(image)
            }
        }
    }

    // Returns the photo only when the server confirms it belongs to the caller and lies under the public users path.
    private fun fetchCallerPhoto(token: String, callerUid: String): String? {
        // The base address comes from a system property, with a fallback, and the room id is part
        // of the path.
        val url = URL(System.getProperty("admin.presence-service.example", "https://admin.presence-service.example") + "/api/user/v2/mfah/calls/$roomId/participants/photo")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // With redirects off, a 3xx reply ends up as a non-200 code and gives null.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            // Reading responseCode sends the request. Any status other than 200 yields no photo.
            if (connection.responseCode != 200) return null

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // optString returns an empty string for a missing field. That fails both checks below,
            // because the only caller never passes a blank callerUid and the path prefix is never
            // empty.
            val returnedUid = json.optString("firebaseUid")
            val returnedPhoto = json.optString("profileImage")
            return if (
                returnedUid == callerUid &&
                returnedPhoto.startsWith(System.getProperty("admin.presence-service.example", "https://admin.presence-service.example") + "/public/users/")
            ) returnedPhoto else null
        } finally {
            // Runs on every exit path, including the early return and any thrown exception.
            connection.disconnect()
        }
    }

    /**
     * Only for direct calls. The ID token may come from cache (forceRefresh is false). Network
     * work runs on IO. Any exception drops the attempt silently, and the image is set back on Main
     * only if the overlay still exists.
     */
    private fun awsCallerPhoto(frame: FrameLayout, callerUid: String) {
        if (group || callerUid.isBlank()) return
        CoroutineScope(Dispatchers.Main).launch {
            val imageUrl = try {
                val user = FirebaseAuth.getInstance().currentUser ?: return@launch
                val token = user.getIdToken(false).await().token ?: return@launch
                withContext(Dispatchers.IO) { fetchCallerPhoto(token, callerUid) }
            } catch (e: Exception) {
                return@launch
            }
            try {
                if (imageUrl != null && overlay != null) {
                    val image = frame.findViewWithTag<ImageView>("portrait") ?: return@launch
                    Glide.with(activity).load(imageUrl).centerCrop().into(image)
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun button(text: String, glyph: String, bg: Int, action: () -> Unit) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(label(glyph, 27f, Color.WHITE, true).apply {
            background = shape(bg, 32)
            contentDescription = text
        }, LinearLayout.LayoutParams(dp(64), dp(64)))
        addView(spacer(11))
        addView(label(text, 14f, ivory, true))
        isClickable = true; isFocusable = true; contentDescription = text
        setOnClickListener { action() }
    }

    fun show() {
        if (overlay != null) return
        // Making the root clickable consumes touches, so the views beneath it can't be tapped
        // while it rings.
        val root = FrameLayout(activity).apply { setBackgroundColor(navy); isClickable = true }
        overlay = root
        val scroll = ScrollView(activity).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(26), dp(38), dp(26), dp(26))
        }
        card.addView(label("MFAH", 22f, ivory, true))
        card.addView(spacer(5))
        card.addView(label("P R E S E N C E   /   M E S S E N G E R", 10f, gold, true))
        card.addView(spacer(12))
        card.addView(View(activity).apply { background = shape(gold, 2) }, LinearLayout.LayoutParams(dp(36), dp(2)))
        card.addView(spacer(42))
        // For example, group with video gives "INCOMING GROUP VIDEO CALL", and a direct call
        // without video gives "INCOMING VOICE CALL".
        val kind = if (group) "INCOMING GROUP ${if (video) "VIDEO" else "VOICE"} CALL" else "INCOMING ${if (video) "VIDEO" else "VOICE"} CALL"
        card.addView(label(kind, 12f, subdued, true))
        card.addView(spacer(25))

        val title = if (group) groupTitle.ifBlank { "Private group" } else callerName.ifBlank { "MFAH member" }

        if (group) {
            val avatars = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            // Always three frames, whatever the member count; any frame left without a member
            // keeps the logo.
            repeat(3) {
                val frame = portrait(92)
                avatars.addView(frame, LinearLayout.LayoutParams(dp(92), dp(92)).apply { marginStart = dp(3); marginEnd = dp(3) })
                frames.add(frame)
            }
            card.addView(avatars)
        } else {
            val frame = portrait(196)
            frames.add(frame)
            card.addView(frame, LinearLayout.LayoutParams(dp(196), dp(196)))
        }

        card.addView(spacer(28))
        card.addView(label(title, 28f, ivory, true))
        card.addView(spacer(10))
        card.addView(label(if (group) "Private group invitation" else "MFAH Messenger call", 14f, subdued))
        card.addView(spacer(11))
        // Kept in a local so the snapshot listener can replace this placeholder text.
        val status = label(if (group) "Connecting group details…" else "Connecting caller details…", 12f, gold)
        card.addView(status)
        card.addView(spacer(50))

        card.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // Equal weights with zero width split the row evenly between the two buttons.
            addView(button("Decline", "✕", Color.rgb(187, 54, 61), decline), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button(if (group) "Join call" else "Answer", "✓", Color.rgb(19, 140, 104), answer), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(-1, -2))

        card.addView(spacer(36))
        card.addView(label("Your microphone and camera remain off while ringing.", 12f, subdued))
        scroll.addView(card)
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        host.addView(root, FrameLayout.LayoutParams(-1, -1))

        // Fires on every change to the call document; errors are ignored. Snapshots arriving after
        // dismiss() or for a missing document are skipped.
        listener = db.collection("calls").document(roomId).addSnapshotListener { snap, _ ->
            if (overlay == null || snap == null || !snap.exists()) return@addSnapshotListener
            if (group) {
                // A missing field, or one that isn't a list, becomes empty, and non-string entries
                // are dropped.
                val ring = (snap.get("ringUids") as? List<*> ?: emptyList<Any>()).filterIsInstance<String>()
                val joined = (snap.get("joinedUids") as? List<*> ?: emptyList<Any>()).filterIsInstance<String>()
                // The caller comes first, then joined users, then those still ringing. For
                // example, caller "a", joined ["b"] and ring ["a","c","d"] give [a,b,a,c,d], then
                // distinct [a,b,c,d], then take 3 gives [a,b,c].
                val members = (listOfNotNull(snap.getString("callerId")) + joined + ring).distinct().take(3)
                members.forEachIndexed { i, uid -> if (i < frames.size) photo(frames[i], uid) }
                status.text = if (joined.isNotEmpty()) "${joined.size} joined" else "Waiting for participants"
            } else {
                val caller = snap.getString("callerId").orEmpty()
                // Both loads target the same ImageView, so the later Glide request replaces the
                // earlier one. Both run again on every snapshot.
                photo(frames.first(), caller)
                awsCallerPhoto(frames.first(), caller)
                status.text = "Private voice & video calling"
            }
        }
    }

    /**
     * Each step checks or clears its field, so repeated calls change nothing further.
     */
    fun dismiss() {
        listener?.remove(); listener = null
        overlay?.let(host::removeView); overlay = null
        // Clearing frames means a later show() fills a fresh list instead of appending to old
        // frames.
        frames.clear()
    }
}
