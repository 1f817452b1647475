/*
 * Writes listening rooms and their speakers, invites, attendance and media to Firestore, with
 * rooms at the top level and the rest in subcollections under the room document. The create and
 * add methods get a new document ID first, put that ID inside the payload, then write it and
 * report the outcome through a callback. The invite status updates and the attendance write have
 * no callback, so their failures never reach the caller. Invites start as "sent", and the two
 * status methods later overwrite that value.
 */
package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class ListeningRoomRepository {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    fun createRoom(
        title: String,
        topic: String,
        hostName: String,
        eventTime: String,
        posterText: String,
        isPrivate: Boolean = false,
        isDiscoverable: Boolean = true,
        allowJoinRequests: Boolean = true,
        accessType: String = "Public",
        password: String = "",
        onDone: (Boolean, String) -> Unit
    ) {
        // document() with no path makes a new auto ID on the client before any write, so roomId
        // can go into the payload and be handed back to the caller.
        val ref = db.collection("rooms").document()
        val roomId = ref.id
        // With no signed-in user, every room made this way gets the same creatorId, "guest_host".
        val hostId = auth.currentUser?.uid ?: "guest_host"

        // Map keys become the Firestore field names. An empty password is stored as an empty
        // string, and any other password is hashed with a fresh salt, so two rooms with the same
        // password store different values. createdAt comes from the device clock, in milliseconds.
        val room: Map<String, Any> = hashMapOf(
            "roomId" to roomId,
            "roomName" to title,
            "roomTopic" to topic,
            "creatorId" to hostId,
            "creatorName" to hostName,
            "eventTime" to eventTime,
            "posterText" to posterText,
            "status" to "scheduled",
            "isPrivate" to isPrivate,
            "isDiscoverable" to isDiscoverable,
            "allowJoinRequests" to allowJoinRequests,
            "accessType" to accessType,
            "password" to if (password.isEmpty()) "" else hashPassword(password),
            "createdAt" to System.currentTimeMillis()
        )

        // The String in the callback is the room ID on success and an error message on failure, so
        // callers must check the Boolean before reading it.
        ref.set(room)
            .addOnSuccessListener { onDone(true, roomId) }
            .addOnFailureListener { onDone(false, it.message ?: "Room create failed") }
    }

    /** A room password is stored only as "salt:hash" (Base64, PBKDF2-HMAC-SHA256), never as its text. */
    private fun hashPassword(password: String): String {
        // Each call makes a new 16-byte salt, so a later check must split the stored value, decode
        // the salt and rerun PBKDF2 with 120000 iterations and a 256-bit key length.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).encoded
        // Standard Base64 never produces ":", so the first colon always separates the salt from
        // the hash.
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash)
    }

    fun addSpeaker(roomId: String, name: String, role: String, onDone: (Boolean) -> Unit) {
        // Speakers go in the room's speakers subcollection, and each new speaker starts with
        // canSpeak set to true.
        val ref = db.collection("rooms").document(roomId).collection("speakers").document()
        val speaker = RoomSpeaker(
            speakerId = ref.id,
            roomId = roomId,
            name = name,
            role = role,
            canSpeak = true
        )

        ref.set(speaker)
            .addOnSuccessListener { onDone(true) }
            .addOnFailureListener { onDone(false) }
    }

    fun saveInvite(
        roomId: String,
        recipientName: String,
        phone: String,
        email: String,
        sentVia: String,
        onDone: (Boolean) -> Unit
    ) {
        // An invite begins with status "sent", which markInviteAccepted and markInviteJoined later
        // overwrite.
        val ref = db.collection("rooms").document(roomId).collection("invites").document()
        val invite = RoomInvite(
            inviteId = ref.id,
            roomId = roomId,
            recipientName = recipientName,
            recipientPhone = phone,
            recipientEmail = email,
            sentVia = sentVia,
            status = "sent"
        )

        ref.set(invite)
            .addOnSuccessListener { onDone(true) }
            .addOnFailureListener { onDone(false) }
    }

    /**
     * update() changes only the listed fields and fails if the invite document does not exist.
     */
    fun markInviteAccepted(roomId: String, inviteId: String) {
        db.collection("rooms").document(roomId).collection("invites").document(inviteId)
            .update(
                mapOf(
                    "status" to "accepted",
                    "acceptedAt" to System.currentTimeMillis()
                )
            )
    }

    /**
     * This writes the status "attended", not "joined". Nothing enforces the order accepted then
     * attended, so whichever call runs last sets the status.
     */
    fun markInviteJoined(roomId: String, inviteId: String) {
        db.collection("rooms").document(roomId).collection("invites").document(inviteId)
            .update(
                mapOf(
                    "status" to "attended",
                    "joinedAt" to System.currentTimeMillis()
                )
            )
    }

    /**
     * The attendance document ID is the viewer ID, so repeat calls overwrite one record per user,
     * and all users who are not signed in share the single "guest" record in a room.
     */
    fun markAttendance(roomId: String, name: String, role: String) {
        val viewerId = auth.currentUser?.uid ?: "guest"
        val attendance = RoomAttendance(
            roomId = roomId,
            userId = viewerId,
            name = name,
            role = role
        )

        db.collection("rooms").document(roomId)
            .collection("attendance")
            .document(viewerId)
            .set(attendance)
    }

    fun addRoomMedia(
        roomId: String,
        title: String,
        type: String,
        url: String,
        uploadedBy: String,
        onDone: (Boolean) -> Unit
    ) {
        // RoomMedia is built with positional arguments, so their order must match its constructor
        // parameters.
        val ref = db.collection("rooms").document(roomId).collection("media").document()
        val media = RoomMedia(ref.id, roomId, title, type, url, uploadedBy)
        ref.set(media)
            .addOnSuccessListener { onDone(true) }
            .addOnFailureListener { onDone(false) }
    }
}
