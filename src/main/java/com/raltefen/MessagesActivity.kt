/*
 * Runs the messaging screen: an inbox pane listing the user's conversations and a detail pane
 * showing one chat, with only one of the two visible at a time. onCreate reads intent extras and
 * picks one of three modes: a Firestore room under "rooms", a direct or private group conversation
 * under "conversations", or a PSTN text thread that is refreshed by polling. A chosen chat loads
 * through loadConversation or loadPstnConversation. These bind the lateinit views and handlers,
 * and the Firestore mode also attaches snapshot listeners. On each message snapshot the bubble
 * list is rebuilt. The fields roomId, direct and privateGroup decide which collection
 * messageCollection, sendMessage and deleteMessage use. Every listener registration is kept in a
 * field so it can be removed before re-registering and in onDestroy.
 */
package com.raltefen

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Holds all chat state for one opened target. Tapping a conversation in the inbox starts a fresh
 * instance of this activity with new extras rather than reusing this one, so each instance serves
 * a single conversation.
 */
class MessagesActivity : AppCompatActivity() {

    /**
     * The same id is passed to NotificationChannel and to NotificationCompat.Builder.
     * Notifications posted on Android O and later only show if a channel with this id was created
     * first.
     */
    private val channelId = "mfah_messages_channel"
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Stays empty until the coroutine in onCreate resolves it. An empty value means no
     * conversation is loaded, and startCall refuses group calls while it is blank.
     */
    private var roomId: String = ""
    /**
     * Firestore reports every existing document as ADDED on a listener's first delivery. This flag
     * lets listenForMessages skip alerts for that backlog. It is set false after the first
     * snapshot and never set back to true.
     */
    private var firstSnapshot = true

    /**
     * Each registration is removed before its listener is re-attached, so repeated loads do not
     * stack duplicate callbacks on the same query.
     */
    private var messagesListener: ListenerRegistration? = null
    private var presenceListener: ListenerRegistration? = null
    private var inboxListener: ListenerRegistration? = null
    private var identityListener: ListenerRegistration? = null

    /**
     * Extras map to these flags as follows: friendId gives direct=true and privateGroup=false;
     * conversationId gives both true; roomId alone leaves both false, which routes
     * messageCollection to the "rooms" collection.
     */
    private var direct = false
    private var privateGroup = false
    private var slidingPaneLayout: FrameLayout? = null

    /**
     * Assigned only in loadConversation or loadPstnConversation. Any code that touches it before
     * either has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var messagesBox: LinearLayout
    private lateinit var messageInput: EditText
    private lateinit var voiceCallBtn: ImageButton
    private lateinit var videoCallBtn: ImageButton
    private lateinit var linkInput: EditText
    private lateinit var mediaStatus: TextView
    /**
     * Set by the document picker or the camera callback. sendMessage and sendPstnMessage upload it
     * and clear it only after a successful send.
     */
    private var selectedUri: Uri? = null
    /**
     * Filled asynchronously by the launch at the end of onCreate. Until that finishes, sendMessage
     * falls back to "MFAH Member" and an empty photo URL.
     */
    private var currentUserProfile: MFAHUser? = null

    /**
     * Set only in the PSTN branch of onCreate. The polling loop in loadPstnConversation keeps
     * running while this is true.
     */
    private var isPstn = false
    private var contactPstnNumber: String? = null
    private var myPstnNumber: String? = null

    /**
     * Registered as a property initializer so registration happens at construction.
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    private val pickMediaLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // For an OK result with no data Intent, this yields null and the let block below is
            // skipped.
            selectedUri = result.data?.data
            // takePersistableUriPermission throws when the grant does not allow persisting. That
            // failure is only logged, and the selection is kept. mediaStatus is already bound
            // here, because the picker can only be opened from attach buttons wired after
            // mediaStatus is assigned.
            selectedUri?.let { uri -> runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }.onFailure { Log.w("MessagesActivity", "Persistable URI permission not granted", it) }; mediaStatus.text = "Media selected" }
        }
    }

    /**
     * Runs on every focus gain, so enableIn is applied again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // post defers the call until after the current layout pass, so views inflated or shown by
        // then are included.
        if (hasFocus) window.decorView.post { MFAHSpellcheck.enableIn(window.decorView) }
    }
    /**
     * A direct conversation or private group reads conversations/{roomId}/messages; everything
     * else reads rooms/{roomId}/messages. Both branches depend on roomId being non-empty.
     */
    private fun messageCollection() = if (direct) db.collection("conversations").document(roomId).collection("messages") else db.collection("rooms").document(roomId).collection("messages")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any notification could be posted. Creating a channel that already exists
        // with the same id does not add a duplicate.
        createNotificationChannel()
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 991)
        }

        val existingFriendId = intent.getStringExtra("friendId")
        val existingConversationId = intent.getStringExtra("conversationId")
        val pstnContact = intent.getStringExtra("pstnContact")
        myPstnNumber = intent.getStringExtra("myPstnNumber")
        // This fixed friend id ends the activity before any view is inflated.
        if (existingFriendId == "MFAH_TEST_USER_ID") { finish(); return }
        // A signed-out user leaves before setContentView, so no lateinit view is ever touched in
        // that case.
        auth.currentUser ?: run {
            Toast.makeText(this, "Please sign in to access messages", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Drawing edge to edge means the app has to apply system bar and keyboard insets itself,
        // which the listener below does.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_messages)

        val root = findViewById<View>(R.id.slidingPaneLayout)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding is the larger of the navigation bar and the keyboard. For
            // example, with a 48px bar and an 800px keyboard the padding is 800, which keeps the
            // input above the keyboard. Once the keyboard hides, ime.bottom is 0 and the padding
            // drops back to 48.
            v.setPadding(
                bars.left,
                bars.top,
                bars.right,
                maxOf(bars.bottom, ime.bottom)
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces one dispatch so the padding applies even if insets were already delivered before
        // the listener was set.
        ViewCompat.requestApplyInsets(root)

        slidingPaneLayout = findViewById(R.id.slidingPaneLayout)

        // Always show inbox first
        showInboxPane()
        // The inbox listener is attached in every mode, including PSTN and the empty state.
        setupInbox()

        // Check for a room id or a PSTN contact
        val incomingRoomId = intent.getStringExtra("roomId")

        // Both extras are required. If only pstnContact is present, the code falls through to the
        // Firestore checks below.
        if (pstnContact != null && myPstnNumber != null) {
            isPstn = true
            contactPstnNumber = pstnContact
            loadPstnConversation()
            showConversationPane()
        } else if (existingFriendId == null && incomingRoomId == null && existingConversationId == null) {
            findViewById<LinearLayout>(R.id.messagesRoot).visibility = View.GONE
            findViewById<LinearLayout>(R.id.emptyState).visibility = View.VISIBLE
            showInboxPane()
        } else {
            // A group conversation is also treated as direct, so it reads from "conversations" and
            // allows calling through startCall's group path.
            privateGroup = existingConversationId != null
            direct = existingFriendId != null || privateGroup
            lifecycleScope.launch {
                try {
                    // Precedence is conversationId, then roomId, then opening a direct
                    // conversation. The last branch is reached only when conversationId and roomId
                    // are both null. The outer else guarantees at least one extra is non-null, so
                    // friendId is non-null there.
                    roomId = when {
                        privateGroup -> existingConversationId!!
                        incomingRoomId != null -> incomingRoomId
                        else -> DirectConversationRepository().open(existingFriendId!!, isDebuggableBuild())
                    }
                    // The group is accepted only if the document exists, lists at least three
                    // member uids, and includes the caller. A two-member document fails this
                    // check, matching the inbox rule that only more than two members counts as a
                    // group.
                    if (privateGroup) {
                        val me = auth.currentUser?.uid ?: throw IllegalStateException("Sign in required")
                        val group = db.collection("conversations").document(roomId).get().await()
                        val members = (group.get("memberUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                        if (!group.exists() || members.size < 3 || !members.contains(me)) {
                            throw IllegalArgumentException("Group conversation unavailable")
                        }
                    }
                    // If roomId resolves to empty, the inbox stays shown and no listener is
                    // attached.
                    if (roomId.isNotEmpty()) {
                        loadConversation()
                        showConversationPane()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@MessagesActivity, "Failed to load chat: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

        // Runs in parallel with the conversation load. Its result is read later by sendMessage.
        lifecycleScope.launch { currentUserProfile = MFAHIdentitySync.syncIdentity() }
    }

    /**
     * This pane swap and showConversationPane are the only places pane visibility changes.
     */
    private fun showInboxPane() {
        findViewById<View>(R.id.listPane).visibility = View.VISIBLE
        findViewById<View>(R.id.detailPane).visibility = View.GONE
    }

    private fun showConversationPane() {
        findViewById<View>(R.id.listPane).visibility = View.GONE
        findViewById<View>(R.id.detailPane).visibility = View.VISIBLE
    }

    /**
     * Must run after roomId is final, because listenForMessages and observePresence capture the
     * current collection and friend id.
     */
    private fun loadConversation() {
        findViewById<LinearLayout>(R.id.messagesRoot).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.emptyState).visibility = View.GONE

        messagesBox = findViewById(R.id.messagesContainer)
        messageInput = findViewById(R.id.messageInput)
        voiceCallBtn = findViewById(R.id.voiceCallBtn)
        videoCallBtn = findViewById(R.id.videoCallBtn)

        // Falls back from friendName to groupTitle to a fixed label. The header text can later be
        // replaced by syncRecipientIdentity.
        val recipientName = intent.getStringExtra("friendName") ?: intent.getStringExtra("groupTitle") ?: "MFAH Member"
        findViewById<TextView>(R.id.recipientName).text = recipientName

        findViewById<Button>(R.id.sendButton).setOnClickListener { sendMessage() }
        voiceCallBtn.setOnClickListener { startCall(false) }
        videoCallBtn.setOnClickListener { startCall(true) }

        // Attach UX & pickers
        linkInput = findViewById(R.id.linkInput)
        mediaStatus = findViewById(R.id.mediaStatus)
        findViewById<ImageButton>(R.id.attachBtn).setOnClickListener {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            }
            pickMediaLauncher.launch(i)
        }
        val emojiBtn = findViewById<ImageButton>(R.id.emojiBtn)
        emojiBtn.setOnClickListener { openEmojiPack() }
        // mfahCameraPreview is declared further down, but property initializers run at
        // construction. It is therefore initialized before this click handler can run.
        findViewById<ImageButton>(R.id.cameraBtn).setOnClickListener { mfahCameraPreview.launch(null) }
        findViewById<ImageButton>(R.id.chatOptionsBtn).setOnClickListener {
            // Menu choices are matched by their label text. Renaming an entry in these arrays also
            // requires changing the matching when branch.
            val items = if (direct) arrayOf("Block Member", "Clear Chat", "Mfah Identity Info") else arrayOf("Leave Room", "Room Info")
            android.app.AlertDialog.Builder(this)
                .setItems(items) { _, i ->
                    when (items[i]) {
                        "Block Member" -> confirmBlock()
                        "Mfah Identity Info" -> showIdentityInfo()
                    }
                }.show()
        }

        // Drops any earlier registration so a second load does not deliver each snapshot twice.
        messagesListener?.remove()
        listenForMessages()

        // A private group has no single friend, so presence and identity listeners are attached
        // only for direct chats and rooms. Both of those also return early when no friendId extra
        // exists.
        if (!privateGroup) observePresence() else findViewById<TextView>(R.id.recipientStatus).text = "Private group conversation"
        if (!privateGroup) syncRecipientIdentity()
    }

    /**
     * TakePicturePreview delivers a small Bitmap, or null when cancelled. The bitmap is written as
     * a JPEG at quality 90 into cacheDir, and the resulting file URI is uploaded later by putFile.
     */
    private val mfahCameraPreview = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: android.graphics.Bitmap? ->
        if (bitmap != null) {
            runCatching {
                val file = java.io.File.createTempFile("mfah_message_", ".jpg", cacheDir)
                file.outputStream().use { output -> if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, output)) throw java.io.IOException("Unable to encode camera photo") }
                selectedUri = android.net.Uri.fromFile(file)
                // Guarded because the camera result could arrive before mediaStatus is bound.
                if (::mediaStatus.isInitialized) mediaStatus.text = "Photo attached — tap SEND"
            }.onFailure { Toast.makeText(this, "Camera failed: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }

    // --- PSTN SMS Conversation Logic ---

    private fun loadPstnConversation() {
        // Sets up the same views as loadConversation, but the send and call buttons go to the PSTN
        // functions.
        findViewById<LinearLayout>(R.id.messagesRoot).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.emptyState).visibility = View.GONE

        messagesBox = findViewById(R.id.messagesContainer)
        messageInput = findViewById(R.id.messageInput)
        voiceCallBtn = findViewById(R.id.voiceCallBtn)
        videoCallBtn = findViewById(R.id.videoCallBtn)

        findViewById<TextView>(R.id.recipientName).text = contactPstnNumber
        findViewById<TextView>(R.id.recipientStatus).text = "PSTN SMS/MMS"
        findViewById<TextView>(R.id.recipientMfahId).apply {
            // When myPstnNumber is null, display receives an empty string.
            text = "VIA: ${MfahNumberRepository.display(myPstnNumber ?: "")}"
            setTextColor(Color.GRAY)
        }

        findViewById<Button>(R.id.sendButton).setOnClickListener { sendPstnMessage() }
        voiceCallBtn.setOnClickListener { startPstnCall(false) }
        // The PSTN thread has voice calling only. The voice button passes false to startPstnCall,
        // its only caller.
        videoCallBtn.visibility = View.GONE

        // Attach UX & pickers
        linkInput = findViewById(R.id.linkInput)
        mediaStatus = findViewById(R.id.mediaStatus)
        findViewById<ImageButton>(R.id.attachBtn).setOnClickListener {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Unlike the Firestore picker, this one only offers images.
                type = "image/*"
            }
            pickMediaLauncher.launch(i)
        }
        val emojiBtn = findViewById<ImageButton>(R.id.emojiBtn)
        emojiBtn.setOnClickListener { openEmojiPack() }

        // One immediate load, followed by the polling loop below.
        refreshPstnMessages()

        // Poll for new messages every 10 seconds
        lifecycleScope.launch {
            // The loop runs in lifecycleScope, so it is cancelled when the activity is destroyed.
            // It reloads every 10000 ms while isPstn stays true.
            while (isPstn) {
                delay(10000)
                refreshPstnMessages()
            }
        }
    }

    /**
     * Returns silently when either number is missing. Each call launches its own coroutine, so
     * overlapping loads are possible.
     */
    private fun refreshPstnMessages() {
        val mfahNum = myPstnNumber ?: return
        val contactNum = contactPstnNumber ?: return
        lifecycleScope.launch {
            loadPstnMessages(mfahNum, contactNum, this@MessagesActivity)
        }
    }

    private fun sendPstnMessage() {
        val content = messageInput.text.toString().trim()
        val mfahNum = myPstnNumber ?: return
        val contactNum = contactPstnNumber ?: return

        // Sends if there is text, media, or both; an empty trimmed text with no media does
        // nothing.
        if (content.isEmpty() && selectedUri == null) return

        lifecycleScope.launch {
            try {
                // Media goes to pstn_mms/{uid}/{random UUID}, so each upload gets its own object
                // path. The download URL, not the local URI, is what gets sent.
                val uploadedMedia = selectedUri?.let { uri ->
                    val reference = FirebaseStorage.getInstance().reference
                        .child("pstn_mms/${auth.currentUser?.uid}/${UUID.randomUUID()}")
                    reference.putFile(uri).await()
                    reference.downloadUrl.await().toString()
                }
                // listOfNotNull yields an empty list without media, or a one-element list with the
                // uploaded URL.
                MfahPstnRepository.sendMessage(mfahNum, contactNum, content, listOfNotNull(uploadedMedia))
                // Inputs are cleared only after the send succeeds. On failure the text and
                // attachment remain for another try.
                messageInput.setText("")
                selectedUri = null
                mediaStatus.text = "No media selected"
                refreshPstnMessages()
            } catch (e: Exception) {
                Toast.makeText(this@MessagesActivity, "SMS Failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun startPstnCall(isVideo: Boolean) {
        val contactNum = contactPstnNumber ?: return
        lifecycleScope.launch {
            placePstnCall(contactNum, isVideo, this@MessagesActivity)
        }
    }

    private fun showIdentityInfo() {
        // In PSTN mode the dialog is built from the stored numbers with no network lookup.
        if (isPstn) {
            android.app.AlertDialog.Builder(this)
                .setTitle("PSTN Contact")
                .setMessage("Number: $contactPstnNumber\nVia MFAH: $myPstnNumber")
                .setPositiveButton("OK", null).show()
            return
        }
        val friendId = intent.getStringExtra("friendId") ?: return
        lifecycleScope.launch {
            try {
                // A one-time read, unlike the live listener in syncRecipientIdentity.
                val snap = db.collection("users").document(friendId).get().await()
                val mfahId = snap.getString("mfahNumber")
                android.app.AlertDialog.Builder(this@MessagesActivity)
                    .setTitle("MFAH Identity")
                    .setMessage("Name: ${snap.getString("displayName")}\nMFAH ID: ${mfahId?.let { MfahNumberRepository.display(it) } ?: "ID not found on member profile"}")
                    .setPositiveButton("OK", null).show()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { Toast.makeText(this@MessagesActivity, "Identity lookup failed: ${e.message}", Toast.LENGTH_LONG).show() }
        }
    }

    private fun syncRecipientIdentity() {
        val friendId = intent.getStringExtra("friendId") ?: return
        identityListener?.remove()
        // The error argument is ignored. A null snapshot leaves the name unchanged and shows the
        // not-found label.
        identityListener = db.collection("users").document(friendId).addSnapshotListener { snap, _ ->
            val mfahId = snap?.getString("mfahNumber")
            val idTv = findViewById<TextView>(R.id.recipientMfahId)
            val nameTv = findViewById<TextView>(R.id.recipientName)
            snap?.getString("displayName")?.let { nameTv.text = it }
            if (mfahId != null) {
                idTv.text = MfahNumberRepository.display(mfahId)
                idTv.setTextColor(Color.rgb(200, 0, 0))
            } else {
                idTv.text = "MFAH ID NOT FOUND"
                idTv.setTextColor(Color.GRAY)
            }
        }
    }

    private fun formatTime(ts: Long): String {
        // A lastSeen of 0, used as the default in observePresence, prints "unknown" instead of a
        // relative span from the epoch.
        if (ts == 0L) return "unknown"
        return android.text.format.DateUtils.getRelativeTimeSpanString(ts).toString()
    }

    private fun setupInbox() {
        val uid = auth.currentUser?.uid ?: return
        inboxListener?.remove()
        // Every snapshot clears the container and rebuilds one button per conversation. The list
        // always mirrors the latest query result.
        inboxListener = db.collection("conversations").whereArrayContains("memberUids", uid).addSnapshotListener { snap, _ ->
            val container = findViewById<LinearLayout>(R.id.inboxListContainer) ?: return@addSnapshotListener
            container.removeAllViews()
            snap?.documents.orEmpty().forEach { doc ->
                @Suppress("UNCHECKED_CAST") val memberNames = doc.get("memberNames") as? Map<String, Any?>
                // Skips documents without the caller or with fewer than two members. More than two
                // members marks a group, and otherId is the first uid that is not the caller.
                val ids = (doc.get("memberUids") as? List<*>)?.filterIsInstance<String>() ?: emptyList(); if (uid !in ids || ids.size < 2) return@forEach; val group = ids.size > 2; val otherId = ids.firstOrNull { it != uid }
                // A group uses its non-blank title, otherwise the other members' names joined with
                // commas. For example, ids [me, a, b] with names {a: "Ana"} and no title give
                // "Ana, MFAH Member".
                val name = if (group) doc.getString("groupTitle")?.takeIf { it.isNotBlank() } ?: ids.filterNot { it == uid }.joinToString(", ") { (memberNames?.get(it) as? String).orEmpty().ifBlank { "MFAH Member" } } else (memberNames?.get(otherId.orEmpty()) as? String).orEmpty().ifBlank { "MFAH Member" }
                container.addView(Button(this).apply {
                    text = name; textSize = 14f; setTextColor(Color.WHITE); isAllCaps = false; gravity = Gravity.CENTER_VERTICAL or Gravity.START
                    setPadding(dp(16), 0, dp(16), 0); background = darkButtonBg()
                    setOnClickListener {
                        // Opens a new instance. A group passes conversationId, which triggers the
                        // membership check in onCreate; a direct chat passes friendId, which is
                        // opened through DirectConversationRepository.
                        startActivity(Intent(this@MessagesActivity, MessagesActivity::class.java).apply {
                            if (group) { putExtra("conversationId", doc.id); putExtra("groupTitle", name) } else { putExtra("friendId", otherId); putExtra("friendName", name) }
                        })
                    }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)).apply { setMargins(0, 0, 0, dp(8)) })
            }
        }
        findViewById<Button>(R.id.newChatBtn).setOnClickListener {
            startActivity(Intent(this, FriendsHubActivity::class.java))
        }
        findViewById<Button>(R.id.newPrivateGroupBtn).setOnClickListener { choosePrivateGroupMembers() }
    }

    /**
     * Profiles are fetched one friend at a time, with one await each. Blank ids, the caller, the
     * fixed test id and friends without a profile document are skipped.
     */
    private fun choosePrivateGroupMembers() = lifecycleScope.launch {
        runCatching {
            val me = auth.currentUser?.uid ?: error("Sign in required")
            val contacts = linkedMapOf<String, String>()
            db.collection("users").document(me).collection("friends").get().await().documents.forEach { d ->
                val id = d.id; if (id.isBlank() || id == me || id == "MFAH_TEST_USER_ID") return@forEach
                val profile = db.collection("users").document(id).get().await(); if (!profile.exists()) return@forEach
                // The name comes from the profile displayName, then the friend entry's
                // displayName, then a fixed label.
                contacts[id] = profile.getString("displayName")?.takeIf { it.isNotBlank() } ?: d.getString("displayName")?.takeIf { it.isNotBlank() } ?: "MFAH Member"
            }
            // Two or more friends plus the creator gives at least three members, matching the
            // group check in onCreate. return@launch ends the coroutine.
            if (contacts.size < 2) { Toast.makeText(this@MessagesActivity, "Add at least two accepted MFAH friends to create a group", Toast.LENGTH_LONG).show(); return@launch }
            // checked is indexed like ids, so the dialog callback and the filterIndexed below stay
            // aligned.
            val ids = contacts.keys.toList(); val checked = BooleanArray(ids.size)
            android.app.AlertDialog.Builder(this@MessagesActivity).setTitle("Choose group members")
                .setMultiChoiceItems(ids.map { contacts[it].orEmpty() }.toTypedArray(), checked) { _, i, v -> checked[i] = v }
                .setPositiveButton("NEXT") { _, _ ->
                    val selected = ids.filterIndexed { i, _ -> checked[i] }
                    if (selected.size < 2) Toast.makeText(this@MessagesActivity, "Select at least two members", Toast.LENGTH_LONG).show() else namePrivateGroup(selected)
                }.setNegativeButton("CANCEL", null).show()
        }.onFailure { Toast.makeText(this@MessagesActivity, "Unable to load friends: ${it.message}", Toast.LENGTH_LONG).show() }
    }

    private fun namePrivateGroup(invitees: List<String>) {
        val input = EditText(this).apply { hint = "Group name"; inputType = android.text.InputType.TYPE_CLASS_TEXT }
        android.app.AlertDialog.Builder(this).setTitle("Name private group").setView(input)
            .setPositiveButton("CREATE") { _, _ -> val name = input.text.toString().trim(); if (name.isBlank() || name.length > 80) Toast.makeText(this, "Enter a group name (1–80 characters)", Toast.LENGTH_LONG).show() else lifecycleScope.launch { createPrivateGroup(name, invitees, this@MessagesActivity) } }
            .setNegativeButton("CANCEL", null).show()
    }

    /**
     * Writes users/{me}/blockedUsers/{targetId}. set replaces any earlier entry, and the activity
     * closes after a successful write.
     */
    private fun confirmBlock() {
        val targetId = intent.getStringExtra("friendId") ?: return
        val me = auth.currentUser?.uid ?: return
        val name = intent.getStringExtra("friendName").orEmpty()
        android.app.AlertDialog.Builder(this).setTitle("Block ${if (name.isBlank()) "this member" else name}?")
            .setMessage("They will not be able to call, message or send you requests. You can unblock them in Calling & Privacy.")
            .setPositiveButton("BLOCK") { _, _ ->
                db.collection("users").document(me).collection("blockedUsers").document(targetId)
                    .set(mapOf("displayName" to name, "blockedAt" to System.currentTimeMillis()))
                    .addOnSuccessListener { Toast.makeText(this, "Blocked", Toast.LENGTH_SHORT).show(); finish() }
                    .addOnFailureListener { Toast.makeText(this, "Block failed: ${it.message}", Toast.LENGTH_LONG).show() }
            }.setNegativeButton("CANCEL", null).show()
    }

    private fun startCall(isVideo: Boolean) {
        // Groups are checked first because privateGroup implies direct. Without this order, a
        // group would fall through to the friendId path, which has no extra and returns.
        if (privateGroup) { val id = roomId; if (id.isBlank()) { Toast.makeText(this, "Group conversation is not ready", Toast.LENGTH_LONG).show(); return }; lifecycleScope.launch { startGroupCall(id, isVideo, this@MessagesActivity) }; return }
        // Reached only for rooms, where direct is false.
        if (!direct) { Toast.makeText(this, "Calling only supported in private chats", Toast.LENGTH_SHORT).show(); return }
        val friendId = intent.getStringExtra("friendId") ?: return
        if (friendId == "MFAH_TEST_USER_ID") { Toast.makeText(this, "Unavailable account", Toast.LENGTH_SHORT).show(); return }
        val friendName = intent.getStringExtra("friendName") ?: ""
        lifecycleScope.launch { startDirectCall(friendId, isVideo, this@MessagesActivity, friendName) }
    }

    /**
     * Converts dp to pixels by truncation. For example, at density 2.75, dp(16) = 44.
     */
    internal fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun sendMessage() {
        val messageText = messageInput.text.toString().trim()
        val linkText = linkInput.text.toString().trim()
        val mediaText = selectedUri?.toString().orEmpty()

        // A send needs at least one of text, link or attachment, each checked after trimming.
        if (messageText.isEmpty() && linkText.isEmpty() && mediaText.isEmpty()) {
            Toast.makeText(this, "Add a message, link, photo, or video", Toast.LENGTH_SHORT).show()
            return
        }

        val me = auth.currentUser?.uid ?: return
        // Captured before launch, so a profile that finishes syncing mid-send is not used for this
        // message.
        val senderName = currentUserProfile?.displayName ?: "MFAH Member"
        val senderPhoto = currentUserProfile?.photoUrl ?: ""
        lifecycleScope.launch {
            try {
                // The object path is messages/{uid}/{random UUID}. The stored mediaUri is the
                // public download URL, which is what the bubble click later opens.
                val uploadedMedia = selectedUri?.let { uri ->
                    val reference = FirebaseStorage.getInstance().reference
                        .child("messages/$me/${UUID.randomUUID()}")
                    reference.putFile(uri).await()
                    reference.downloadUrl.await().toString()
                }

                val message = hashMapOf<String, Any>(
                    "roomId" to roomId, "senderId" to me, "senderName" to senderName, "senderPhotoUrl" to senderPhoto,
                    "message" to messageText, "link" to linkText, "mediaUri" to (uploadedMedia ?: ""),
                    "createdAt" to System.currentTimeMillis(), "deleted" to false
                )
                // add returns a Task; the inputs reset only in its success callback.
                messageCollection().add(message).addOnSuccessListener {
                    Log.i("MFAH_CHAT_TEST", "SEND_CONFIRMED room=$roomId id=${it.id}"); Toast.makeText(this@MessagesActivity, "Sent to server", Toast.LENGTH_SHORT).show()
                    messageInput.setText(""); linkInput.setText(""); selectedUri = null; mediaStatus.text = "No media selected"
                }.addOnFailureListener { Toast.makeText(this@MessagesActivity, "Message failed: ${it.message}", Toast.LENGTH_SHORT).show() }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { Toast.makeText(this@MessagesActivity, "Media upload failed: ${e.message}", Toast.LENGTH_LONG).show() }
        }
    }

    private fun observePresence() {
        val friendId = intent.getStringExtra("friendId") ?: return
        presenceListener?.remove()
        // Reads online, lastSeen and photoUrl from the friend's user document on every change.
        presenceListener = db.collection("users").document(friendId)
            .addSnapshotListener { snap, _ ->
                val isOnline = snap?.getBoolean("online") ?: false
                val lastSeen = snap?.getLong("lastSeen") ?: 0L
                val photoUrl = snap?.getString("photoUrl")

                val statusText = findViewById<TextView>(R.id.recipientStatus)
                val avatarView = findViewById<ImageView>(R.id.recipientAvatar)

                if (isOnline) {
                    statusText.text = "Online"
                    statusText.setTextColor(Color.GREEN)
                } else {
                    statusText.text = "Last seen: ${formatTime(lastSeen)}"
                    statusText.setTextColor(Color.GRAY)
                }

                // Glide.with on a destroyed activity throws, so late snapshots skip loading the
                // avatar. A null or blank URL shows the logo through placeholder and error.
                if (!isFinishing && !isDestroyed) {
                    Glide.with(this)
                        .load(photoUrl?.takeIf { it.isNotBlank() })
                        .placeholder(R.drawable.mfah_logo)
                        .error(R.drawable.mfah_logo)
                        .apply(RequestOptions.circleCropTransform())
                        .into(avatarView)
                }
            }
    }

    private fun listenForMessages() {
        // Ascending createdAt, so the oldest message ends up at the top of messagesBox.
        messagesListener = messageCollection()
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, error ->

                if (error != null) {
                    Toast.makeText(
                        this,
                        "Message load error: ${error.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@addSnapshotListener
                }
                // Read before resetting, so the first delivery's changes are all treated as
                // backlog.
                val isFirstLoad = firstSnapshot
                firstSnapshot = false
                snapshot?.documentChanges?.forEach { change ->
                    if (!isFirstLoad && change.type == DocumentChange.Type.ADDED && change.document.getString("senderId") != auth.currentUser?.uid) { Log.i("MFAH_CHAT_TEST", "RECEIVED room=$roomId id=${change.document.id}"); if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) Toast.makeText(this, "New message received", Toast.LENGTH_SHORT).show() }
                    if (!isFirstLoad && change.type == DocumentChange.Type.ADDED) {
                        val senderId = change.document.getString("senderId")

                        // When not resumed, the push router shows the message instead, so the two
                        // alerts never fire for the same change.
                        if (senderId != auth.currentUser?.uid &&
                            !lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
                        ) {
                            val message = change.document.getString("message") ?: ""

                            MFAHPhonePushRouter.showMessage(
                                context = this,
                                title = change.document.getString("senderName") ?: "MFAH Member",
                                body = message.ifEmpty { "Sent media or link" },
                                friendId = if (privateGroup || !direct) "" else intent.getStringExtra("friendId").orEmpty().ifBlank { change.document.getString("senderId").orEmpty() },
                                conversationId = if (privateGroup) roomId else "",
                                roomId = if (privateGroup) "" else roomId,
                                groupTitle = intent.getStringExtra("groupTitle").orEmpty(),
                                isGroup = privateGroup
                            )
                        }
                    }
                }

                // The whole list is rebuilt from scratch on each snapshot, including snapshots
                // that only change one message.
                messagesBox.removeAllViews()

                // Soft-deleted messages are dropped before counting, so a room with only deleted
                // messages shows the empty text.
                val docs = snapshot?.documents
                    ?.filter { it.getBoolean("deleted") != true }
                    .orEmpty()

                if (docs.isEmpty()) {
                    val emptyText = TextView(this)
                    emptyText.text = "No messages yet. Start the room."
                    emptyText.setTextColor(Color.LTGRAY)
                    emptyText.textSize = 16f
                    emptyText.gravity = Gravity.CENTER
                    emptyText.setPadding(0, dp(40), 0, dp(40))
                    messagesBox.addView(emptyText)
                    return@addSnapshotListener
                }

                // If the user is signed out, "guest" matches no sender, and every bubble is drawn
                // as someone else's.
                val myId = auth.currentUser?.uid ?: "guest"

                docs.forEach { doc ->
                    val senderId = doc.getString("senderId") ?: ""
                    val senderName = doc.getString("senderName") ?: "MFAH Member"
                    val message = doc.getString("message") ?: ""
                    val link = doc.getString("link") ?: ""
                    val mediaUri = doc.getString("mediaUri") ?: ""

                    addMessageBubble(
                        senderName = senderName,
                        message = message,
                        link = link,
                        mediaUri = mediaUri,
                        isMine = senderId == myId,
                        messageId = doc.id
                    )
                }
            }
    }

    /**
     * Builds one row and appends it to messagesBox. Callers must clear the box first, as
     * listenForMessages does, to avoid duplicates.
     */
    internal fun addMessageBubble(
        senderName: String,
        message: String,
        link: String,
        mediaUri: String,
        isMine: Boolean,
        messageId: String
    ) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = if (isMine) Gravity.END else Gravity.START
        val rowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        rowParams.setMargins(0, dp(8), 0, dp(8))
        row.layoutParams = rowParams

        val bubble = TextView(this)
        val finalTxt = StringBuilder()
        // The sender prefix appears only outside direct mode and on other people's messages.
        // Groups have direct set to true, so they get no prefix either.
        if (!direct && !isMine) finalTxt.append("$senderName:\n")
        // Text and link are joined by a blank line. Media-only messages show a placeholder, and a
        // message with text and media shows only the text.
        finalTxt.append(
            if (message.isNotEmpty() && link.isNotEmpty()) "$message\n\n$link"
            else if (message.isNotEmpty()) message
            else if (link.isNotEmpty()) link
            else if (mediaUri.isNotEmpty()) "📎 Attached Media"
            else ""
        )
        bubble.text = finalTxt.toString()
        bubble.textSize = 16f
        bubble.setTextColor(Color.WHITE)
        bubble.setPadding(dp(16), dp(12), dp(16), dp(12))
        bubble.background = if (isMine) mineBubbleBg() else otherBubbleBg()
        // Caps the bubble at 75% of the screen width. For example, 1080px wide gives a maximum of
        // 810px.
        bubble.maxWidth = (bubble.resources.displayMetrics.widthPixels * 0.75).toInt()

        // When both are present, the link wins the tap and the media URL is not reachable from the
        // bubble.
        if (link.isNotEmpty()) {
            bubble.setOnClickListener {
                openWebUri(link)
            }
        } else if (mediaUri.isNotEmpty()) {
            bubble.setOnClickListener {
                openWebUri(mediaUri)
            }
        }

        row.addView(bubble)
        // Only the sender's own bubbles get a delete option.
        if (isMine) {
            bubble.setOnLongClickListener {
                android.app.AlertDialog.Builder(this)
                    .setTitle("Message Options")
                    .setItems(arrayOf("Delete Message")) { _, which ->
                        when (which) { 0 -> deleteMessage(messageId) }
                    }
                    .show()
                true
            }
        }
        messagesBox.addView(row)
    }

    private fun openWebUri(value: String) {
        val uri = Uri.parse(value)
        val scheme = uri.scheme?.lowercase()
        // Only http and https, compared in lowercase, are opened. Other schemes, or a missing
        // scheme, produce a toast.
        if (scheme != "http" && scheme != "https") {
            Toast.makeText(this, "Unsupported link", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
    }

    private fun deleteMessage(messageId: String) {
        // A soft delete: the document stays, its content fields are blanked and deleted is set,
        // which the listener filters out.
        messageCollection().document(messageId)
            .update(mapOf("deleted" to true, "message" to "", "link" to "", "mediaUri" to ""))
            .addOnSuccessListener { Toast.makeText(this, "Message deleted", Toast.LENGTH_SHORT).show() }
            .addOnFailureListener { Toast.makeText(this, "Delete failed: ${it.message}", Toast.LENGTH_SHORT).show() }
    }

    override fun onDestroy() {
        // Removes every Firestore listener so no callback touches views after destruction.
        messagesListener?.remove()
        presenceListener?.remove()
        inboxListener?.remove()
        identityListener?.remove()
        super.onDestroy()
    }

    /**
     * Reads the manifest debuggable flag and passes it to DirectConversationRepository.open.
     */
    private fun isDebuggableBuild(): Boolean =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun openEmojiPack() {
        val emojis = arrayOf(
            "😀","😁","😂","🤣","😊","😍","🥰","😎","😢","😭","😡",
            "👍","👏","🙌","❤️","💯","🔥","🎉","🎵","🎤","🎧","📷",
            "🚀","⭐","💎","🙏","💪","👋","🤝","🎬","🎈"
        )

        android.app.AlertDialog.Builder(this)
            .setTitle("Choose Emoji")
            .setItems(emojis) { _, which ->
                if (::messageInput.isInitialized) {
                    messageInput.append(emojis[which])
                }
            }
            .show()
    }

    private fun showLocalNotification(title: String, body: String) {
        // On API 33 and later without the permission, this requests it and returns without
        // posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 991)
            return
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.mfah_app_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The id is the current millisecond count truncated to Int, so notifications posted at
        // different times normally get distinct ids and do not replace each other.
        NotificationManagerCompat.from(this)
            .notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26, and earlier versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "MFAH Messages",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "Message alerts for MFAH rooms"
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }
    }

    /**
     * Background for the inbox buttons built in setupInbox.
     */
    private fun darkButtonBg(): GradientDrawable =
        GradientDrawable().apply {
            setColor(Color.rgb(34, 34, 38))
            cornerRadius = dp(18).toFloat()
            setStroke(dp(2), Color.rgb(90, 90, 90))
        }

    /**
     * Green background for the user's own bubbles; otherBubbleBg supplies the gray one for others.
     */
    private fun mineBubbleBg(): GradientDrawable =
        GradientDrawable().apply {
            setColor(Color.rgb(0, 95, 55))
            cornerRadius = dp(24).toFloat()
            setStroke(dp(1), Color.rgb(0, 150, 90))
        }

    private fun otherBubbleBg(): GradientDrawable =
        GradientDrawable().apply {
            setColor(Color.rgb(35, 35, 35))
            cornerRadius = dp(24).toFloat()
            setStroke(dp(1), Color.rgb(70, 70, 70))
        }
}
