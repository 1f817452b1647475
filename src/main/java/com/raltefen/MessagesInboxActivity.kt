/*
 * Shows the signed-in user's private conversations and offers entry points for friends, new
 * groups, calls by MFAH number and external SMS. A Firestore snapshot listener on conversations
 * whose memberUids contain the user rebuilds the list on every change, and each direct chat then
 * loads the friend's photo on its own. Group creation runs as a chain: load eligible friends, pick
 * members, confirm, name, then create and open the chat. The only shared state is the listener
 * registration, which onDestroy removes.
 */
package com.raltefen

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import java.util.concurrent.CancellationException

class MessagesInboxActivity : AppCompatActivity() {
    /**
     * Stays null when no user is signed in, because onCreate returns before registering; onDestroy
     * tolerates that.
     */
    private var listener: ListenerRegistration? = null
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 32); setBackgroundColor(Color.BLACK) }
        root.addView(TextView(this).apply { text = "MFAH MESSAGES"; textSize = 26f; setTextColor(Color.WHITE) })
        root.addView(Button(this).apply { text = "FRIENDS"; setOnClickListener { startActivity(Intent(this@MessagesInboxActivity, FriendsHubActivity::class.java)) } })
        root.addView(Button(this).apply { text = "NEW PRIVATE GROUP"; setOnClickListener { chooseGroupMembers() } })
        root.addView(Button(this).apply { text = "VOICE CALL BY MFAH NUMBER"; setOnClickListener { dialByNumber(false) } })
        root.addView(Button(this).apply { text = "VIDEO CALL BY MFAH NUMBER"; setOnClickListener { dialByNumber(true) } })
        if (DemoLauncher.available(this)) root.addView(Button(this).apply { text = "CALL DEMO LAB (DEBUG)"; setOnClickListener { DemoLauncher.open(this@MessagesInboxActivity) } })
        root.addView(TextView(this).apply { text = "PSTN SMS (External)"; textSize = 14f; setTextColor(Color.GRAY); setPadding(0, 20, 0, 8) })
        root.addView(Button(this).apply { text = "NEW SMS / PSTN MESSAGE"; setOnClickListener { startPstnSms() } })

        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Width -1 (match parent) with zero height and weight 1 makes the scrolling list take all
        // vertical space left between the top buttons and the bottom two.
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(Button(this).apply { text = "CALL PRIVACY & MY MFAH NUMBER"; setOnClickListener { startActivity(Intent(this@MessagesInboxActivity, CallPrivacyActivity::class.java)) } })
        root.addView(Button(this).apply { text = "BACK"; setOnClickListener { finish() } })
        root.fitsSystemWindows = true; setContentView(root)
        // showStatus returns Unit, so this returns from onCreate with a hint in the list and no
        // listener attached.
        val me = FirebaseAuth.getInstance().currentUser?.uid ?: return showStatus(list, "Sign in to view private conversations")
        listener = FirebaseFirestore.getInstance().collection("conversations").whereArrayContains("memberUids", me).addSnapshotListener { snapshot, error ->
            list.removeAllViews()
            if (error != null) return@addSnapshotListener showStatus(list, "Messages query failed: ${error.message}")
            // This does not return: with an empty snapshot the loop below simply runs zero times.
            if (snapshot == null || snapshot.isEmpty) showStatus(list, "No private conversations yet. Open a connected friend's message action.")
            for (document in snapshot?.documents ?: emptyList()) {
                val members = (document.get("memberUids") as? List<*>)?.filterIsInstance<String>() ?: continue
                // Skips documents that no longer list the current user or have fewer than two
                // members.
                if (me !in members || members.size < 2) continue
                val names = document.get("memberNames") as? Map<String, Any>
                // Three or more members counts as a group; exactly two is a direct chat with the
                // one other member.
                val group = members.size > 2
                val friendId = members.firstOrNull { it != me }
                // A group with a blank or missing groupTitle and 4 members shows "MFAH Group (4)".
                // A direct chat looks up the friend's uid in memberNames and falls back to "MFAH
                // Member" when the entry is missing, not a String, or blank.
                val title = if (group) document.getString("groupTitle")?.takeIf { it.isNotBlank() } ?: "MFAH Group (${members.size})" else (friendId?.let { names?.get(it) } as? String).orEmpty().ifBlank { "MFAH Member" }
                // Groups open by conversation id, while direct chats open by friend id and name,
                // so MessagesActivity receives different extras for each kind.
                val open = { startActivity(Intent(this@MessagesInboxActivity, MessagesActivity::class.java).apply { if (group) { putExtra("conversationId", document.id); putExtra("groupTitle", title) } else { putExtra("friendId", friendId); putExtra("friendName", title) } }) }
                val row = LinearLayout(this@MessagesInboxActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                val avatar = ImageView(this@MessagesInboxActivity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageResource(R.drawable.mfah_logo)
                }
                row.addView(
                    avatar,
                    LinearLayout.LayoutParams(
                        (52 * resources.displayMetrics.density).toInt(),
                        (52 * resources.displayMetrics.density).toInt()
                    )
                )
                row.addView(Button(this@MessagesInboxActivity).apply { text = title; setOnClickListener { open() } }, LinearLayout.LayoutParams(0, (60 * resources.displayMetrics.density).toInt(), 1f))
                list.addView(row)
                // Only direct chats with a known friend id get a photo lookup; group rows keep the
                // logo.
                if (!group && !friendId.isNullOrBlank()) {
                    FirebaseFirestore.getInstance().collection("users").document(friendId)
                        .get()
                        .addOnSuccessListener { profile ->
                            if (!isFinishing && !isDestroyed && row.parent != null) {
                                // A null url still leaves the logo in place through the error
                                // drawable.
                                val url = profile.getString("photoUrl")?.takeIf { it.isNotBlank() }
                                Glide.with(this@MessagesInboxActivity)
                                    .load(url)
                                    .circleCrop()
                                    .placeholder(R.drawable.mfah_logo)
                                    .error(R.drawable.mfah_logo)
                                    .into(avatar)
                            }
                        }
                }
            }
        }
    }
    private fun showStatus(list: LinearLayout, message: String) = list.addView(TextView(this).apply { text = message; setTextColor(Color.WHITE) })

    /**
     * Profiles are read one at a time with await, so loading takes one extra Firestore round trip
     * per friend.
     */
    private fun chooseGroupMembers() = lifecycleScope.launch {
        try {
            val me = FirebaseAuth.getInstance().currentUser?.uid ?: throw IllegalStateException("Sign in required")
            val firestore = FirebaseFirestore.getInstance()
            val friendSnapshot = firestore.collection("users").document(me).collection("friends").get().await()
            // Insertion order is kept so that the ids list, the names array and the selected flags
            // below share the same indexes.
            val allowed = linkedMapOf<String, String>()
            for (friend in friendSnapshot.documents) {
                val friendId = friend.id
                if (friendId.isBlank() || friendId == me || friendId == "MFAH_TEST_USER_ID" || friendId == "MFAH_TEST_USER_ID") continue
                // Only friends whose profile document can be read and exists are offered.
                val profile = firestore.collection("users").document(friendId).get().await()
                if (!profile.exists()) continue
                val name = profile.getString("displayName")?.takeIf { it.isNotBlank() }
                    ?: friend.getString("displayName")?.takeIf { it.isNotBlank() }
                    ?: "MFAH Member"
                allowed[friendId] = name
            }
            // Two friends plus the current user gives at least three members, which matches the
            // inbox rule that more than two members is a group.
            if (allowed.size < 2) {
                Toast.makeText(this@MessagesInboxActivity, "Add at least two accepted MFAH friends to create a group", Toast.LENGTH_LONG).show()
                return@launch
            }
            val ids = allowed.keys.toList()
            // The dialog's click listener writes into this array and confirmMembers reads it
            // later, so both work on the same flags.
            val selected = BooleanArray(ids.size)
            // The type argument turns the names into CharSequence, the element type
            // setMultiChoiceItems expects.
            val names = ids.map<String, CharSequence> { allowed.getValue(it) }.toTypedArray()
            AlertDialog.Builder(this@MessagesInboxActivity)
                .setTitle("Choose group members")
                .setMultiChoiceItems(names, selected) { _, which, checked -> selected[which] = checked }
                .setPositiveButton("NEXT") { _, _ -> confirmMembers(ids, selected) }
                .setNegativeButton("CANCEL", null)
                .show()
        } catch (e: Exception) { Toast.makeText(this@MessagesInboxActivity, "Unable to load contacts: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    private fun confirmMembers(ids: List<String>, selected: BooleanArray) {
        // Keeps the ids whose index was checked; for ids [a, b, c] with flags [true, false, true]
        // the result is [a, c].
        val invitees = ids.filterIndexed { index, _ -> selected[index] }
        if (invitees.size < 2) Toast.makeText(this, "Select at least two members", Toast.LENGTH_LONG).show() else askGroupTitle(invitees)
    }

    private fun askGroupTitle(invitees: List<String>) {
        val input = EditText(this).apply {
            hint = "Group name"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        AlertDialog.Builder(this).setTitle("Name private group").setView(input).setPositiveButton("CREATE") { _, _ ->
            val title = input.text.toString().trim()
            // The length is checked after trimming, so a title of spaces only is rejected and "
            // Band  " counts as 4 characters.
            if (title.isBlank() || title.length > 80) {
                Toast.makeText(this, "Enter a group name (1–80 characters)", Toast.LENGTH_LONG).show()
            } else lifecycleScope.launch {
                try {
                    // The current user was excluded from invitees when friends were loaded, so
                    // this list holds only the other members.
                    val conversationId = PrivateGroupConversationRepository().create(title, invitees)
                    startActivity(Intent(this@MessagesInboxActivity, MessagesActivity::class.java).putExtra("conversationId", conversationId).putExtra("groupTitle", title))
                } catch (e: Exception) { Toast.makeText(this@MessagesInboxActivity, "Group creation unavailable: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }.setNegativeButton("CANCEL", null).show()
    }
    private fun startPstnSms() {lifecycleScope.launch {
        try {
            // With no lines the user is sent to activation; otherwise the first line returned
            // becomes the sending number.
            val lines = MfahPstnRepository.getMyLines()
            if (lines.isEmpty()) {
                Toast.makeText(this@MessagesInboxActivity, "You need an active MFAH Phone Line for SMS", Toast.LENGTH_LONG).show()
                startActivity(Intent(this@MessagesInboxActivity, MfahPstnActivationActivity::class.java)); return@launch
            }
            val myNumber = lines.first().phoneNumber
            val input = EditText(this@MessagesInboxActivity).apply { hint = "Contact Phone Number"; inputType = InputType.TYPE_CLASS_PHONE }
            AlertDialog.Builder(this@MessagesInboxActivity).setTitle("New PSTN Message").setMessage("Sending from: $myNumber").setView(input).setPositiveButton("MESSAGE") { _, _ ->
                val contact = input.text.toString().trim()
                // An empty contact closes the dialog without feedback or navigation.
                if (contact.isNotEmpty()) {
                    startActivity(Intent(this@MessagesInboxActivity, MessagesActivity::class.java).apply {
                        putExtra("pstnContact", contact); putExtra("myPstnNumber", myNumber)
                    })
                }
            }.setNegativeButton("CANCEL", null).show()
        } catch (e: Exception) { Toast.makeText(this@MessagesInboxActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
    }}
    private fun dialByNumber(video: Boolean) {
        val input = EditText(this).apply { hint = "MFAH 000-000-0000"; inputType = android.text.InputType.TYPE_CLASS_PHONE }
        AlertDialog.Builder(this).setTitle(if (video) "Video call MFAH number" else "Voice call MFAH number").setView(input).setPositiveButton("CALL") { _, _ -> lifecycleScope.launch {
            // Normalizing first means the validity check and the reserved-number check below both
            // see the same cleaned form of the input.
            try { val number = MfahNumberRepository.normalize(input.text.toString());require(MfahNumberRepository.looksValid(number)) { "That is not a valid MFAH number" }
                require(number != "0000000018") { "Reserved test number is unavailable" }
                // The returned room provides both the id the call screen joins and the name it
                // shows for the peer.
                val room = CallRepository().startCall(null, number, video)
                startActivity(Intent(this@MessagesInboxActivity, CallActivity::class.java).putExtra("ROOM_ID", room.roomId).putExtra("IS_VIDEO", video).putExtra("IS_CALLER", true).putExtra("PEER_NAME", room.displayName))
            } catch (e: CancellationException) { throw e } catch (e: Exception) { Toast.makeText(this@MessagesInboxActivity, "Call failed: ${e.message}", Toast.LENGTH_LONG).show() }
        } }.setNegativeButton("CANCEL", null).show()
    }
    /**
     * The listener is removed before super.onDestroy, so no later snapshot rebuilds views of a
     * destroyed activity.
     */
    override fun onDestroy() { listener?.remove(); super.onDestroy() }
}
