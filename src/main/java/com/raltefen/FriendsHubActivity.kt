package com.raltefen

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.raltefen.databinding.ActivityFriendsHubBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Friend requests to members found by name or MFAH id, pending invitations with accept / decline, the friends list and what friends shared with me. */
class FriendsHubActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFriendsHubBinding
    private val db = FirebaseFirestore.getInstance()
    private var enhancements: MFAHFriendsEnhancements? = null
    private var friendsListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val me = FirebaseAuth.getInstance().currentUser ?: run {
            Toast.makeText(this, "Sign in to manage friends", Toast.LENGTH_SHORT).show(); finish(); return
        }
        binding = ActivityFriendsHubBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.sendFriendRequestButton.setOnClickListener { searchMembers(me.uid) }
        enhancements = MFAHFriendsEnhancements(this,
            onProfile = { id, name -> startActivity(Intent(this, ProfileActivity::class.java).putExtra(ProfileActivity.EXTRA_CREATOR_UID, id).putExtra(ProfileActivity.EXTRA_CREATOR_NAME, name)) },
            onMessage = { id, name -> openChat(FriendItem(name, id, "", "ACCEPTED")) },
            onCall = { id, video -> lifecycleScope.launch {
                try {
                    val roomId = CallRepository().createCall(id, video)
                    startActivity(Intent(this@FriendsHubActivity, CallActivity::class.java).putExtra("ROOM_ID", roomId).putExtra("IS_VIDEO", video).putExtra("IS_CALLER", true))
                } catch (e: Exception) { Toast.makeText(this@FriendsHubActivity, "Call failed: ${e.message}", Toast.LENGTH_SHORT).show() }
            } },
            onRespond = { requestId, senderUid, accept ->
                MFAHFriendRequestActions.respond(requestId, senderUid, accept)
                    .addOnSuccessListener { Toast.makeText(this, if (accept) "Friend added" else "Invitation declined", Toast.LENGTH_SHORT).show() }
                    .addOnFailureListener { Toast.makeText(this, "Request failed: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        ).also { it.attach(binding.pendingRequestsContainer) }
        friendsListener = db.collection("users").document(me.uid).collection("friends").addSnapshotListener { snap, _ ->
            binding.friendsListContainer.removeAllViews()
            val friends = snap?.documents.orEmpty().filterNot { it.id == "MFAH_TEST_USER_ID" }
                .map { FriendItem(it.getString("displayName").orEmpty().ifBlank { "MFAH Member" }, it.id, "", "ACCEPTED") }
            if (friends.isEmpty()) binding.friendsListContainer.addView(note("No friends yet. Find a member by name or MFAH id."))
            friends.forEach { friend ->
                binding.friendsListContainer.addView(Button(this).apply { text = friend.name; isAllCaps = false; setOnClickListener { openChat(friend) } })
                binding.friendsListContainer.addView(Button(this).apply {
                    text = "SHARE MEDIA WITH ${friend.name}"; isAllCaps = false
                    setOnClickListener { startActivity(Intent(this@FriendsHubActivity, SharedMediaActivity::class.java).putExtra("friendId", friend.userId)) }
                })
            }
        }
        loadSharedWithMe(me.uid)
    }

    /** Members whose name or MFAH id holds the typed text; the one picked gets a friend request. */
    private fun searchMembers(me: String) = lifecycleScope.launch {
        try {
            val found = MFAHMemberSearchRepository().search(binding.friendUidInput.text.toString())
            if (found.isEmpty()) { Toast.makeText(this@FriendsHubActivity, "No members found", Toast.LENGTH_SHORT).show(); return@launch }
            AlertDialog.Builder(this@FriendsHubActivity).setTitle("Send a friend request to")
                .setItems(found.map { it.displayName }.toTypedArray()) { _, i -> sendRequest(me, found[i].firebaseUid) }.show()
        } catch (e: Exception) { Toast.makeText(this@FriendsHubActivity, e.message, Toast.LENGTH_LONG).show() }
    }

    private fun sendRequest(me: String, target: String) {
        if (target.isBlank() || target == me || target == "MFAH_TEST_USER_ID") { Toast.makeText(this, "Enter another member's id", Toast.LENGTH_SHORT).show(); return }
        lifecycleScope.launch {
            try {
                val profile = db.collection("users").document(target).get().await()
                require(profile.exists()) { "No member with that id" }
                require(!db.collection("users").document(me).collection("friends").document(target).get().await().exists()) { "Already friends" }
                val myName = db.collection("users").document(me).get().await().getString("displayName").orEmpty()
                val ref = db.collection("friendRequests").document("${me}_$target")
                ref.set(FriendRequest(ref.id, me, target, myName.ifBlank { "MFAH Member" }, profile.getString("displayName").orEmpty(), "PENDING", System.currentTimeMillis())).await()
                binding.friendUidInput.setText("")
                Toast.makeText(this@FriendsHubActivity, "Friend request sent", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { Toast.makeText(this@FriendsHubActivity, "Request failed: ${e.message}", Toast.LENGTH_LONG).show() }
        }
    }

    /** Media and links that other members sent me in my conversations, newest first. */
    private fun loadSharedWithMe(me: String) = lifecycleScope.launch {
        val shared = mutableListOf<Pair<SharedItem, String>>()
        val failed = runCatching {
            db.collection("conversations").whereArrayContains("memberUids", me).get().await().documents.forEach { conversation ->
                conversation.reference.collection("messages").get().await().documents.forEach { m ->
                    val url = m.getString("mediaUri").orEmpty().ifBlank { m.getString("link").orEmpty() }
                    if (m.getBoolean("deleted") == true || url.isBlank() || m.getString("senderId").orEmpty().let { it.isBlank() || it == me }) return@forEach
                    shared += SharedItem(m.id, m.getString("senderId").orEmpty(), me, "", m.getString("title").orEmpty().ifBlank { m.getString("message").orEmpty() }, url, m.getLong("createdAt") ?: 0L) to
                        m.getString("senderName").orEmpty().ifBlank { db.collection("users").document(m.getString("senderId")!!).get().await().getString("displayName").orEmpty() }
                }
            }
        }.isFailure
        binding.sharedWithMeContainer.removeAllViews()
        if (failed) binding.sharedWithMeContainer.addView(note("Couldn't load everything shared with you"))
        else if (shared.isEmpty()) binding.sharedWithMeContainer.addView(note("Nothing shared with you yet"))
        shared.sortedByDescending { it.first.sharedAt }.forEach { (item, from) ->
            binding.sharedWithMeContainer.addView(Button(this@FriendsHubActivity).apply {
                text = "${item.title.ifBlank { "Shared media" }} — from ${from.ifBlank { "MFAH Member" }}"; isAllCaps = false
                setOnClickListener { openChat(FriendItem(from, item.fromUserId, "", "ACCEPTED")) }
            })
        }
    }

    private fun openChat(friend: FriendItem) =
        startActivity(Intent(this, MessagesActivity::class.java).putExtra("friendId", friend.userId).putExtra("friendName", friend.name))

    private fun note(value: String) = TextView(this).apply { text = value; setTextColor(Color.LTGRAY); setPadding(0, 12, 0, 12) }

    override fun onDestroy() {
        enhancements?.close()
        friendsListener?.remove()
        super.onDestroy()
    }
}
