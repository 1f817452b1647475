package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.launch

/**
 * One listening room: its details, the stage (speakerStates, co-hosts first, then by name), the
 * room's group call and the stage controls of MFAHRoomSpeakerController. Opening the room makes
 * the member a participant (and records attendance); leaving removes the participant entry.
 */
class ListenRoomActivity : AppCompatActivity() {

    lateinit var roomId: String
    /** Participant display names by user id, from rooms/{id}/participants (userName). */
    val stageParticipantNames = mutableMapOf<String, String>()

    private val db = FirebaseFirestore.getInstance()
    private val repo = ListeningRoomRepository()
    private lateinit var me: String
    private lateinit var myName: String
    private lateinit var roomTitle: String
    private lateinit var details: TextView
    private lateinit var stageBox: LinearLayout
    private lateinit var speakers: MFAHRoomSpeakerController
    private val registrations = mutableListOf<ListenerRegistration>()
    private var stageRoles = emptyMap<String, String>()
    private var answeredInvitation: String? = null
    private val myInviteIds = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = FirebaseAuth.getInstance().currentUser
        val id = intent.getStringExtra("roomId")
        if (user == null || id.isNullOrBlank()) {
            Toast.makeText(this, "Please sign in to join rooms", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        roomId = id
        me = user.uid
        myName = user.displayName?.ifBlank { null } ?: "MFAH Member"
        roomTitle = intent.getStringExtra("roomTitle") ?: "MFAH Room"
        speakers = MFAHRoomSpeakerController(this, roomId)

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.BLACK)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(24), dp(36), dp(24), dp(60))
        scroll.addView(root)
        setContentView(scroll)

        val title = TextView(this)
        title.text = roomTitle.uppercase()
        title.textSize = 28f
        title.setTextColor(Color.WHITE)
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        title.gravity = Gravity.CENTER
        root.addView(title)

        details = TextView(this)
        details.textSize = 15f
        details.setTextColor(Color.LTGRAY)
        details.setPadding(0, dp(12), 0, dp(18))
        root.addView(details)
        showDetails(
            intent.getStringExtra("roomHost").orEmpty(), intent.getStringExtra("roomTopic").orEmpty(),
            intent.getStringExtra("roomTime").orEmpty(), intent.getStringExtra("posterText").orEmpty(),
            intent.getStringExtra("roomAgeGroup").orEmpty(), intent.getStringExtra("roomSpeakers").orEmpty()
        )

        root.addView(button("START VOICE ROOM CALL") { lifecycleScope.launch { startRoomCall(false, roomTitle) } })
        root.addView(button("START VIDEO ROOM CALL") { lifecycleScope.launch { startRoomCall(true, roomTitle) } })
        root.addView(button("JOIN LIVE ROOM CALL") { joinLiveCall() })
        root.addView(button("RAISE / LOWER HAND") { speakers.toggleHand() })
        root.addView(button("MY MIC: MUTE / UNMUTE") { speakers.toggleMyMicPreference() })
        root.addView(button("HOST CONTROLS") { speakers.hostControls() })
        root.addView(button("SHARE MEDIA TO THIS ROOM") {
            startActivity(Intent(this, SharedMediaActivity::class.java).putExtra("roomId", roomId))
        })

        val stageHeader = TextView(this)
        stageHeader.text = "STAGE"
        stageHeader.textSize = 20f
        stageHeader.setTextColor(Color.WHITE)
        stageHeader.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        stageHeader.setPadding(0, dp(22), 0, dp(8))
        root.addView(stageHeader)
        stageBox = LinearLayout(this)
        stageBox.orientation = LinearLayout.VERTICAL
        root.addView(stageBox)

        loadRoom()
        joinRoom()
        val room = db.collection("rooms").document(roomId)
        registrations += room.collection("participants").addSnapshotListener { snap, _ ->
            stageParticipantNames.clear()
            snap?.documents?.forEach { stageParticipantNames[it.id] = it.getString("userName") ?: "MFAH Member" }
            showStage()
        }
        registrations += room.collection("speakerStates").addSnapshotListener { snap, _ ->
            stageRoles = snap?.documents.orEmpty().associate { it.id to (it.getString("role") ?: "audience") }
            showStage()
            snap?.documents?.firstOrNull { it.id == me }?.let { offerStageInvitation(it.getString("invitationStatus"), it.getString("invitationId")) }
        }
    }

    /** Fills what the launch left out (the rooms board sends only title, host and topic) from the room document. */
    private fun loadRoom() {
        db.collection("rooms").document(roomId).get().addOnSuccessListener { doc ->
            if (!doc.exists()) return@addOnSuccessListener details.append("\nRoom not found.")
            val event = doc.toObject(ListeningRoomEvent::class.java) ?: return@addOnSuccessListener
            db.collection("rooms").document(roomId).collection("speakers").get().addOnSuccessListener { named ->
                showDetails(
                    event.creatorName, event.roomTopic, event.eventTime, event.posterText, doc.getString("ageGroup").orEmpty(),
                    named.documents.mapNotNull { it.toObject(RoomSpeaker::class.java)?.name }.joinToString(", ")
                )
            }
        }
    }

    private fun showDetails(host: String, topic: String, time: String, poster: String, ageGroup: String, speakerNames: String) {
        details.text = listOf(
            "Hosted by " to host, "Topic: " to topic, "Time: " to time, "" to poster, "Age group: " to ageGroup, "Speakers: " to speakerNames
        ).filter { it.second.isNotBlank() }.joinToString("\n") { it.first + it.second }
    }

    /** Enters the room as a participant, records attendance and accepts the invites sent to this member's email. */
    private fun joinRoom() {
        val room = db.collection("rooms").document(roomId)
        room.collection("participants").document(me)
            .set(mapOf("userId" to me, "userName" to myName, "joinedAt" to System.currentTimeMillis()))
        repo.markAttendance(roomId, myName, "audience")
        val email = FirebaseAuth.getInstance().currentUser?.email ?: return
        room.collection("invites").whereEqualTo("recipientEmail", email).get().addOnSuccessListener { invites ->
            invites.documents.forEach { invite ->
                myInviteIds += invite.id
                if (invite.getString("status") == "sent") repo.markInviteAccepted(roomId, invite.id)
            }
        }
    }

    private fun showStage() {
        stageBox.removeAllViews()
        val onStage = stageRoles.filterValues { it == "speaker" || it == "cohost" }.entries
            .sortedWith(StageNameComparator(CohostFirstComparator(), this))
        if (onStage.isEmpty()) stageBox.addView(line("No speakers on stage yet."))
        onStage.forEach { (userId, role) ->
            stageBox.addView(line("${stageParticipantNames[userId] ?: "MFAH Member"} — ${role.uppercase()}"))
        }
    }

    /** A pending stage invitation is offered once per invitation id; the answer goes through StageInvitationResponse. */
    private fun offerStageInvitation(status: String?, invitationId: String?) {
        if (status != "pending" || invitationId == null || invitationId == answeredInvitation) return
        answeredInvitation = invitationId
        val ref = db.collection("rooms").document(roomId).collection("speakerStates").document(me)
        fun answer(accept: Boolean) = db.runTransaction(StageInvitationResponse(ref, invitationId, accept))
            .addOnSuccessListener { toast(if (accept) "You are on stage. Your mic stays muted until you unmute." else "Invitation declined.") }
            .addOnFailureListener { toast("Invitation answer failed: ${it.message}") }
        AlertDialog.Builder(this)
            .setTitle("Invitation to speak")
            .setMessage("The host invited you to the stage. Mic and camera stay off until you turn them on.")
            .setPositiveButton("ACCEPT") { _, _ -> answer(true) }
            .setNegativeButton("DECLINE") { _, _ -> answer(false) }
            .show()
    }

    private fun joinLiveCall() {
        db.collection("calls").whereEqualTo("roomGroupId", roomId).whereEqualTo("status", "ACTIVE").get()
            .addOnSuccessListener { calls ->
                val call = calls.documents.firstOrNull() ?: return@addOnSuccessListener toast("No live call in this room yet. Start one.")
                lifecycleScope.launch { joinExistingRoomCall(call.id, call.getBoolean("isVideo") == true, roomTitle) }
            }
            .addOnFailureListener { toast("Could not look up the room call: ${it.message}") }
    }

    /** Opens the room's group call; ROOM_GROUP_ID ties the call screen to this room's stage and mute rules. */
    fun openExistingGroupCall(callId: String, video: Boolean, name: String, host: Boolean) {
        myInviteIds.forEach { repo.markInviteJoined(roomId, it) }
        val intent = Intent(this, CallActivity::class.java)
        intent.putExtra("ROOM_ID", callId)
        intent.putExtra("IS_VIDEO", video)
        intent.putExtra("IS_CALLER", host)
        intent.putExtra("IS_GROUP", true)
        intent.putExtra("GROUP_TITLE", name)
        intent.putExtra("ROOM_GROUP_ID", roomId)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        registrations.forEach { it.remove() }
        if (isFinishing && ::me.isInitialized) {
            val room = db.collection("rooms").document(roomId)
            room.collection("participants").document(me).delete()
            room.collection("attendance").document(me).update("leftAt", System.currentTimeMillis())
        }
    }

    private fun line(value: String) = TextView(this).apply { text = value; textSize = 15f; setTextColor(Color.WHITE); setPadding(0, dp(6), 0, dp(6)) }

    private fun button(value: String, action: () -> Unit) = Button(this).apply {
        text = value
        textSize = 14f
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply { setColor(Color.rgb(170, 0, 0)); cornerRadius = dp(16).toFloat() }
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(10) }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
