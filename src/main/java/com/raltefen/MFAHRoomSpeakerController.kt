/*
 * Keeps the speaker stage, raise-hand queue and microphone preferences for one Firestore room
 * document and its speakerStates and handRaises subcollections, each keyed by user id. Every host
 * action runs through withHostSeat, which reads the room to find the lead host (activeHostId, or
 * creatorId when that is blank) and otherwise accepts a co-host role from speakerStates.
 * hostControls then shows a menu that routes to the queue, stage, mute-all, invite, co-host and
 * transfer flows. Every step is an asynchronous Firestore call chained through success listeners,
 * and every outcome, including failure, ends in a Toast from note.
 */
package com.raltefen

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.UUID

/**
 * Room-scoped speaker and raise-hand workflows. These controls coordinate who
 * is allowed to speak.
 */
class MFAHRoomSpeakerController(
    private val activity: AppCompatActivity,
    private val roomId: String
) {
    /**
     * Read on each call, so a sign-in or sign-out takes effect at the next action without
     * rebuilding the controller.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Every read and write below is scoped under this one room document, so the controller never
     * touches another room.
     */
    private val room = db.collection("rooms").document(roomId)
    /**
     * One document per user id holding role, selfMuted, hostMuted and the invitation fields;
     * writes use merge so that flows setting different fields do not erase each other.
     */
    private val speakers = room.collection("speakerStates")
    /**
     * One document per user id; toggleHand treats the mere existence of a document as a raised
     * hand.
     */
    private val hands = room.collection("handRaises")

    /** Runs [action] only for the lead host or a co-host of this room. */
    private fun withHostSeat(action: () -> Unit) {
        // note returns Unit, so `?: return note(...)` both shows the message and leaves the method
        // when nobody is signed in.
        val user = auth.currentUser?.uid ?: return note("Sign in first.")
        room.get().addOnSuccessListener { roomSnapshot ->
            if (!roomSnapshot.exists()) return@addOnSuccessListener note("Room not found.")
            // A blank activeHostId counts as unset, so "" falls back to creatorId; if both are
            // missing, leadHost is null, never matches, and only the co-host check below can grant
            // access.
            val leadHost = roomSnapshot.getString("activeHostId")?.takeIf { it.isNotBlank() }
                ?: roomSnapshot.getString("creatorId")
            if (leadHost == user) {
                // action runs inside a Firestore callback, so it happens after withHostSeat has
                // returned and callers must not expect its effects synchronously.
                action()
                return@addOnSuccessListener
            }
            // A user with no speakerStates document gets a null role here and is refused, just
            // like an audience member.
            speakers.document(user).get().addOnSuccessListener { state ->
                if (state.getString("role") == "cohost") action() else note("Host seat required.")
            }.addOnFailureListener { note("Host seat unavailable: ${it.message}") }
        }.addOnFailureListener { note("Room unavailable: ${it.message}") }
    }

    /**
     * Uses the existence of the caller's hand document as the toggle: present means lower it by
     * deleting it, absent means raise it by creating it.
     */
    fun toggleHand() {
        val user = auth.currentUser?.uid ?: return note("Sign in first.")
        val ref = hands.document(user)
        ref.get().addOnSuccessListener { snapshot ->
            if (snapshot.exists()) {
                ref.delete()
                    .addOnSuccessListener { note("Hand lowered.") }
                    .addOnFailureListener { note("Hand request failed: ${it.message}") }
            } else {
                // set without merge replaces the whole document, so a re-raise resets status to
                // "raised" even after an earlier "approved". The name falls back to the default
                // when missing or blank and is cut to 120 characters.
                ref.set(
                    mapOf(
                        "userId" to user,
                        "displayName" to (auth.currentUser?.displayName?.ifBlank { "MFAH Member" } ?: "MFAH Member").take(120),
                        "status" to "raised",
                        "raisedAt" to System.currentTimeMillis()
                    )
                ).addOnSuccessListener { note("Hand raised. Waiting for the host.") }
                    .addOnFailureListener { note("Hand request failed: ${it.message}") }
            }
        }.addOnFailureListener { note("Hand request failed: ${it.message}") }
    }

    /**
     * Stores only the selfMuted preference in the caller's speaker document; live audio is left to
     * the call controls, as the success message says.
     */
    fun toggleMyMicPreference() {
        val user = auth.currentUser?.uid ?: return note("Sign in first.")
        room.get().addOnSuccessListener { roomSnapshot ->
            if (!roomSnapshot.exists()) return@addOnSuccessListener note("Room not found.")
            val activeHost = roomSnapshot.getString("activeHostId")?.takeIf { it.isNotBlank() }
                ?: roomSnapshot.getString("creatorId")
            // A co-host is not counted as host here, so co-hosts are still bound by muteAll below.
            val isHost = activeHost == user
            val muteAll = roomSnapshot.getBoolean("muteAll") == true
            val myState = speakers.document(user)
            myState.get().addOnSuccessListener { snapshot ->
                val role = snapshot.getString("role") ?: if (isHost) "host" else "audience"
                val canToggle = isHost || role == "speaker" || role == "cohost"
                // A missing selfMuted counts as muted, so a member with no document always starts
                // by asking to unmute (next = false).
                val selfMuted = snapshot.getBoolean("selfMuted") != false
                // true means the request is to mute, which the check below always lets through.
                val next = !selfMuted

                // Muting is always allowed; unmuting needs stage permission and no active restriction.
                if (next || (canToggle && (!muteAll || isHost) && snapshot.getBoolean("hostMuted") != true)) {
                    // Example: a speaker with muteAll on and hostMuted false asks to unmute, so
                    // canToggle is true but (!muteAll || isHost) is false and the request is
                    // refused. The lead host skips muteAll but is still blocked by hostMuted.
                    myState.set(
                        mapOf(
                            "userId" to user,
                            "role" to role,
                            "selfMuted" to next,
                            "updatedAt" to System.currentTimeMillis()
                        ),
                        SetOptions.merge()
                    ).addOnSuccessListener {
                        note(if (next) "Mute preference saved. Use active call controls for live audio." else "Unmute preference saved. Use active call controls for live audio.")
                    }.addOnFailureListener { note("Microphone preference failed: ${it.message}") }
                } else note("Microphone is restricted. Ask the host to bring you on stage.")
            }.addOnFailureListener { note("Speaker state unavailable: ${it.message}") }
        }.addOnFailureListener { note("Room unavailable: ${it.message}") }
    }

    /**
     * The whole menu appears only after withHostSeat confirms the caller, so every entry inherits
     * that check.
     */
    fun hostControls() = withHostSeat {
        // The positions in this array are the `which` values matched below; reordering one without
        // the other sends taps to the wrong action.
        val options = arrayOf(
            "Raised Hands / Bring to Stage",
            "Speaker Stage / Mute / Return to Audience",
            "Mute Everyone",
            "Allow Speakers to Unmute",
            "Add Room Member to Stage",
            "Add / Remove Co-Host",
            "Transfer Host Seat"
        )
        AlertDialog.Builder(activity)
            .setTitle("Host Speaker Controls")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> raisedHands()
                    1 -> stageMembers()
                    // Only the room-level muteAll flag changes; per-speaker documents are left as
                    // they are.
                    2 -> setMuteAll(true)
                    3 -> setMuteAll(false)
                    4 -> inviteRoomMemberToStage()
                    5 -> manageCoHosts()
                    6 -> transferHostSeat()
                }
            }
            .setNegativeButton("CLOSE", null)
            .show()
    }

    /**
     * Lists every other participant with a label that toggles co-host status, then asks for
     * confirmation before writing the speaker role.
     */
    fun manageCoHosts() {
        // The uid is captured first so the caller can be left out of the list.
        val currentHost = auth.currentUser?.uid ?: return note("Sign in first.")
        withHostSeat {
            // Participant document ids are matched against speakerStates ids, so both collections
            // are keyed by the same user id.
            room.collection("participants").get().addOnSuccessListener { participants ->
                val members = participants.documents.filter { it.id != currentHost }
                if (members.isEmpty()) return@addOnSuccessListener note("No other room members available.")
                speakers.get().addOnSuccessListener { roleSnapshot ->
                    val roles = roleSnapshot.documents.associate { it.id to (it.getString("role") ?: "audience") }
                    val labels = members.map {
                        val name = it.getString("userName")?.takeIf { value -> value.isNotBlank() } ?: "MFAH Member"
                        "$name — ${if (roles[it.id] == "cohost") "REMOVE CO-HOST" else "MAKE CO-HOST"}"
                    }.toTypedArray()
                    AlertDialog.Builder(activity)
                        .setTitle("Manage Co-Hosts")
                        .setItems(labels) { _, index ->
                            val member = members[index]
                            // The room is read again at tap time, so the lead-host check uses the
                            // current seat rather than the one seen when the menu opened.
                            room.get().addOnSuccessListener { liveRoom ->
                                val leadHost = liveRoom.getString("activeHostId")?.takeIf { it.isNotBlank() }
                                    ?: liveRoom.getString("creatorId")
                                if (member.id == leadHost) {
                                    note("The lead host seat cannot be removed here. Use Transfer Host Seat.")
                                    return@addOnSuccessListener
                                }
                                // Taken from the roles snapshot loaded when the list opened, not
                                // re-read at tap time.
                                val isCoHost = roles[member.id] == "cohost"
                                AlertDialog.Builder(activity)
                                    .setTitle(if (isCoHost) "Remove Co-Host?" else "Assign Co-Host?")
                                    .setMessage(if (isCoHost) "Remove co-host status from this member? The current lead host remains in charge." else "Assign this real room member as co-host? Their microphone stays muted until they choose to unmute.")
                                    .setPositiveButton(if (isCoHost) "REMOVE CO-HOST" else "ADD CO-HOST") { _, _ ->
                                        val nextRole = if (isCoHost) "audience" else "cohost"
                                        // Removing sets role "audience" with hostMuted true;
                                        // adding sets "cohost" with hostMuted false. Both force
                                        // selfMuted true, and merge keeps any invitation fields.
                                        speakers.document(member.id).set(
                                            mapOf(
                                                "userId" to member.id,
                                                "role" to nextRole,
                                                "hostMuted" to isCoHost,
                                                "selfMuted" to true,
                                                "updatedAt" to System.currentTimeMillis()
                                            ), SetOptions.merge()
                                        ).addOnSuccessListener { note(if (isCoHost) "Co-host removed." else "Co-host assigned; mic remains muted.") }
                                            .addOnFailureListener { note("Co-host change failed: ${it.message}") }
                                    }
                                    .setNegativeButton("CANCEL", null)
                                    .show()
                            }.addOnFailureListener { note("Could not verify lead host: ${it.message}") }
                        }
                        .setNegativeButton("CLOSE", null)
                        .show()
                }.addOnFailureListener { note("Could not load stage roles: ${it.message}") }
            }.addOnFailureListener { note("Could not load room members: ${it.message}") }
        }
    }

    /** Hands the lead host seat to a co-host in the room; HostTransferTransaction re-checks both seats. */
    fun transferHostSeat() {
        // The caller is excluded from the co-host list by this uid.
        val myId = auth.currentUser?.uid ?: return note("Sign in first.")
        // Only role "cohost" qualifies, so the transfer target is always someone already made
        // co-host.
        speakers.whereEqualTo("role", "cohost").get().addOnSuccessListener { snapshot ->
            val cohosts = snapshot.documents.filter { it.id != myId }
            if (cohosts.isEmpty()) return@addOnSuccessListener note("Assign a co-host first.")
            room.collection("participants").get().addOnSuccessListener { participants ->
                val names = participants.documents.associate { it.id to (it.getString("userName")?.takeIf { name -> name.isNotBlank() } ?: "MFAH Member") }
                // A co-host with no participant document, or with a blank userName, is shown under
                // the default name.
                val labels = cohosts.map { names[it.id] ?: "MFAH Member" }.toTypedArray()
                AlertDialog.Builder(activity)
                    .setTitle("Transfer Host Seat")
                    .setItems(labels) { _, index ->
                        val nextId = cohosts[index].id
                        // The transaction receives the room plus the chosen user's speaker,
                        // participant and kicked documents, both user ids and the display label;
                        // the label is reused in the success message.
                        db.runTransaction(HostTransferTransaction(room, speakers.document(nextId), room.collection("participants").document(nextId), room.collection("kicked").document(nextId), myId, nextId, labels[index]))
                            .addOnSuccessListener { note("${labels[index]} is now the lead host.") }
                            .addOnFailureListener { note("Host transfer failed: ${it.message}") }
                    }
                    .setNegativeButton("CLOSE", null)
                    .show()
            }.addOnFailureListener { note("Could not load room members: ${it.message}") }
        }.addOnFailureListener { note("Could not load co-hosts: ${it.message}") }
    }

    /** Invites only someone who has joined this same room and remains mic/camera-muted. */
    fun inviteRoomMemberToStage() {
        // Used to leave the caller out of the candidate list.
        val hostId = auth.currentUser?.uid ?: return note("Sign in first.")
        withHostSeat {
            room.collection("participants").get().addOnSuccessListener { snapshot ->
                val candidates = snapshot.documents.filter { it.id != hostId }
                if (candidates.isEmpty()) return@addOnSuccessListener note("No other members are currently in this room.")
                // Labels share their index with candidates, so the tapped index picks the matching
                // member.
                val labels = candidates.map { it.getString("userName")?.takeIf { name -> name.isNotBlank() } ?: "MFAH Member" }.toTypedArray()
                AlertDialog.Builder(activity)
                    .setTitle("Add real member to stage")
                    .setItems(labels) { _, index ->
                        val memberId = candidates[index].id
                        // The role is read fresh before confirming; only the co-host role is
                        // refused here.
                        speakers.document(memberId).get().addOnSuccessListener { existing ->
                            if (existing.getString("role") == "cohost") {
                                note("This member is already a co-host. Manage co-hosts separately.")
                                return@addOnSuccessListener
                            }
                            // The write keeps role "audience" and marks the offer with
                            // invitationStatus "pending" and a new random invitationId. hostMuted
                            // is cleared and selfMuted forced true so the mic stays off.
                            AlertDialog.Builder(activity)
                                .setTitle("Invite ${labels[index]} to speak?")
                                .setMessage("The member must accept the invitation before becoming a speaker. Mic and camera remain off.")
                                .setPositiveButton("SEND INVITATION") { _, _ ->
                                    speakers.document(memberId).set(
                                        mapOf(
                                            "userId" to memberId,
                                            "role" to "audience",
                                            "invitationStatus" to "pending",
                                            "invitationId" to UUID.randomUUID().toString(),
                                            "hostMuted" to false,
                                            "selfMuted" to true,
                                            "updatedAt" to System.currentTimeMillis()
                                        ), SetOptions.merge()
                                    ).addOnSuccessListener { note("Speaker invitation sent. Waiting for acceptance.") }
                                        .addOnFailureListener { note("Could not add speaker: ${it.message}") }
                                }
                                .setNegativeButton("CANCEL", null)
                                .show()
                        }.addOnFailureListener { note("Could not check member role: ${it.message}") }
                    }
                    .setNegativeButton("CLOSE", null)
                    .show()
            }.addOnFailureListener { note("Room members unavailable: ${it.message}") }
        }
    }

    /**
     * Reached only from hostControls, so it runs behind the host-seat check.
     */
    private fun raisedHands() {
        hands.whereEqualTo("status", "raised").get().addOnSuccessListener { snapshot ->
            val docs = snapshot.documents.sortedBy { it.getLong("raisedAt") ?: Long.MAX_VALUE }
            if (docs.isEmpty()) return@addOnSuccessListener note("No raised hands.")
            AlertDialog.Builder(activity)
                .setTitle("Raise Hand Queue")
                .setItems(docs.map { it.getString("displayName") ?: "MFAH Member" }.toTypedArray()) { _, index ->
                    val request = docs[index]
                    // Hand documents are keyed by user id in toggleHand, so the document id is
                    // also the speaker document id.
                    val userId = request.id
                    AlertDialog.Builder(activity)
                        .setTitle("Bring member to stage?")
                        .setMessage("Invite this member to speak. They must unmute themselves; their camera stays under their control.")
                        .setPositiveButton("BRING TO STAGE") { _, _ ->
                            speakers.document(userId).get().addOnSuccessListener { existing ->
                            val currentRole = existing.getString("role")
                            // Both co-hosts and speakers count as already on stage and get no new
                            // invitation.
                            if (currentRole == "cohost" || currentRole == "speaker") {
                                note("This member is already on stage.")
                                return@addOnSuccessListener
                            }
                            // The same pending-invitation write as inviteRoomMemberToStage, with a
                            // fresh invitationId.
                            speakers.document(userId).set(
                                mapOf(
                                    "userId" to userId,
                                    "role" to "audience",
                                    "invitationStatus" to "pending",
                                    "invitationId" to UUID.randomUUID().toString(),
                                    "hostMuted" to false,
                                    "selfMuted" to true,
                                    "updatedAt" to System.currentTimeMillis()
                                ), SetOptions.merge()
                            ).addOnSuccessListener {
                                // Runs only after the invitation is stored. Setting status to
                                // "approved" drops the hand from the "raised" query while keeping
                                // the document, so the member's next toggleHand deletes it.
                                request.reference.update("status", "approved")
                                    .addOnSuccessListener { note("Speaker invitation sent. Waiting for acceptance.") }
                                    .addOnFailureListener { note("Speaker promoted; hand status not updated: ${it.message}") }
                            }.addOnFailureListener { note("Could not promote speaker: ${it.message}") }
                            }.addOnFailureListener { note("Could not check member role: ${it.message}") }
                        }
                        .setNegativeButton("CANCEL", null)
                        .show()
                }
                .setNegativeButton("CLOSE", null)
                .show()
        }.addOnFailureListener { note("Could not load hands: ${it.message}") }
    }

    /**
     * Lists only role "speaker"; co-hosts never appear here, and entries are labeled by raw user
     * id.
     */
    private fun stageMembers() {
        speakers.whereEqualTo("role", "speaker").get().addOnSuccessListener { snapshot ->
            val docs = snapshot.documents
            if (docs.isEmpty()) return@addOnSuccessListener note("No promoted speakers.")
            AlertDialog.Builder(activity)
                .setTitle("Speakers")
                .setItems(docs.map { it.id }.toTypedArray()) { _, index ->
                    val member = docs[index]
                    // A missing hostMuted counts as not muted, so the first action offered is to
                    // mute.
                    val muted = member.getBoolean("hostMuted") == true
                    AlertDialog.Builder(activity)
                        .setTitle("Speaker ${member.id}")
                        .setItems(arrayOf(if (muted) "Release host mute" else "Mute this speaker", "Return to audience")) { _, action ->
                            when (action) {
                                // Flips hostMuted and always forces selfMuted true, so releasing a
                                // host mute still leaves the speaker muted until they unmute
                                // themselves.
                                0 -> member.reference.update(mapOf("hostMuted" to !muted, "selfMuted" to true, "updatedAt" to System.currentTimeMillis()))
                                    .addOnSuccessListener { note(if (muted) "Host mute released. Speaker must unmute themselves." else "Speaker muted. Only they can unmute after release.") }
                                    .addOnFailureListener { note("Could not update mute: ${it.message}") }
                                // Returning to audience also sets hostMuted true, and the audience
                                // role alone already makes toggleMyMicPreference refuse an unmute.
                                1 -> member.reference.update(mapOf("role" to "audience", "hostMuted" to true, "selfMuted" to true, "updatedAt" to System.currentTimeMillis()))
                                    .addOnSuccessListener { note("Member returned to audience.") }
                                    .addOnFailureListener { note("Could not return member: ${it.message}") }
                            }
                        }
                        .show()
                }
                .setNegativeButton("CLOSE", null)
                .show()
        }.addOnFailureListener { note("Could not load speakers: ${it.message}") }
    }

    /**
     * update fails if the room document does not exist. The flag is read by toggleMyMicPreference,
     * where it blocks unmuting for everyone but the lead host.
     */
    private fun setMuteAll(value: Boolean) {
        room.update(mapOf("muteAll" to value, "muteAllUpdatedAt" to System.currentTimeMillis()))
            .addOnSuccessListener { note(if (value) "Room microphones restricted." else "Restriction lifted; speakers must unmute themselves.") }
            .addOnFailureListener { note("Mute-all failed: ${it.message}") }
    }

    /**
     * Returns Unit, which is what lets callers write `return note(...)` inside Unit-returning
     * methods and listeners.
     */
    private fun note(value: String) =
        Toast.makeText(activity, value, Toast.LENGTH_LONG).show()
}
