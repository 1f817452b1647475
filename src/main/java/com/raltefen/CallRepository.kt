package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException

/**
 * Calls live in Firestore `calls/{roomId}`: callerId, callerName, memberUids, ringUids (still ringing),
 * joinedUids, status (DIALING, ACTIVE, ENDED, MISSED, DECLINED), isVideo, isGroup, title and, for group
 * calls, conversationId or roomGroupId. 1:1 SDP goes to sdp/{OFFER|ANSWER} and candidates to
 * callerCandidates / calleeCandidates; group calls address signals and groupCandidates to one member.
 * ICE servers and PSTN bridges come from the MFAH calls service.
 */
class CallRepository {
    data class IncomingCall(val roomId: String, val isGroup: Boolean, val isVideo: Boolean, val callerName: String, val title: String)

    data class StartedCall(val roomId: String, val displayName: String)

    private val db = FirebaseFirestore.getInstance()
    private val calls = db.collection("calls")
    private val service = System.getProperty("admin.presence-service.example", "https://admin.presence-service.example") + "/api/user/v2/mfah/calls"

    private fun uid(): String = FirebaseAuth.getInstance().currentUser?.uid ?: throw IllegalStateException("Sign in to make calls")

    private fun strings(doc: DocumentSnapshot, field: String) = (doc.get(field) as? List<*>)?.filterIsInstance<String>().orEmpty()

    private suspend fun myName(uid: String): String =
        runCatching { db.collection("users").document(uid).get().await().getString("displayName") }.getOrNull().orEmpty()
            .ifBlank { FirebaseAuth.getInstance().currentUser?.displayName.orEmpty() }.ifBlank { "MFAH Member" }

    private suspend fun create(fields: Map<String, Any?>): String {
        val ref = calls.document()
        ref.set(fields + mapOf("createdAt" to FieldValue.serverTimestamp(), "updatedAt" to FieldValue.serverTimestamp())).await()
        return ref.id
    }

    suspend fun createCall(friendId: String, isVideo: Boolean): String {
        val uid = uid()
        require(friendId.isNotBlank() && friendId != uid) { "Choose someone else to call" }
        require(db.collection("users").document(friendId).get().await().exists()) { "That member does not exist" }
        return create(mapOf(
            "callerId" to uid, "callerName" to myName(uid), "calleeId" to friendId, "memberUids" to listOf(uid, friendId),
            "ringUids" to listOf(friendId), "joinedUids" to listOf(uid), "status" to "DIALING", "isVideo" to isVideo, "isGroup" to false, "title" to "",
        ))
    }

    /** A call to the member who holds MFAH calling number [number], or to [friendId] when given. */
    suspend fun startCall(friendId: String?, number: String, video: Boolean): StartedCall {
        val target = friendId?.let { db.collection("users").document(it).get().await() }
            ?: db.collection("users").whereEqualTo("mfahNumber", number).limit(1).get().await().documents.firstOrNull()
            ?: throw IllegalStateException("No MFAH member has that number")
        val roomId = createCall(target.id, video)
        return StartedCall(roomId, target.getString("displayName").orEmpty().ifBlank { MfahNumberRepository.display(number) })
    }

    /** A group call ringing every other member of the private group conversation. */
    suspend fun createPrivateGroupCall(conversationId: String, isVideo: Boolean): String {
        val uid = uid()
        val conversation = db.collection("conversations").document(conversationId).get().await()
        val members = strings(conversation, "memberUids")
        require(uid in members) { "You are not a member of this group" }
        return create(mapOf(
            "callerId" to uid, "callerName" to myName(uid), "conversationId" to conversationId, "memberUids" to members,
            "ringUids" to members - uid, "joinedUids" to listOf(uid), "status" to "ACTIVE", "isVideo" to isVideo, "isGroup" to true,
            "title" to conversation.getString("groupTitle").orEmpty(),
        ))
    }

    /** A group call of listening room [roomId] that room members join. */
    suspend fun createRoomConference(roomId: String, video: Boolean, callName: String): String {
        val uid = uid()
        require(db.collection("rooms").document(roomId).get().await().exists()) { "Room not found" }
        return create(mapOf(
            "callerId" to uid, "callerName" to myName(uid), "roomGroupId" to roomId, "memberUids" to listOf(uid),
            "ringUids" to emptyList<String>(), "joinedUids" to listOf(uid), "status" to "ACTIVE", "isVideo" to video, "isGroup" to true, "title" to callName,
        ))
    }

    /** Asks the calls service to bridge a new call room to a phone number; returns the room id. */
    suspend fun initiateTelnyxBridge(number: String, isVideo: Boolean): String =
        request("POST", "/pstn-bridge", JSONObject().put("number", number).put("video", isVideo)).getString("roomId")

    /** The ICE servers for [roomId] and whether a TURN relay is among them; STUN only when the service cannot answer. */
    suspend fun fetchIceServers(roomId: String): Pair<List<PeerConnection.IceServer>, Boolean> = try {
        val list = request("GET", "/$roomId/ice-servers", null).getJSONArray("iceServers")
        val servers = (0 until list.length()).map { list.getJSONObject(it) }
        val urls = servers.map { s -> (0 until s.getJSONArray("urls").length()).map { s.getJSONArray("urls").getString(it) } }
        servers.mapIndexed { i, s ->
            PeerConnection.IceServer.builder(urls[i]).setUsername(s.optString("username")).setPassword(s.optString("credential")).createIceServer()
        } to urls.flatten().any { it.startsWith("turn") }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()) to false
    }

    private suspend fun request(method: String, path: String, body: JSONObject?): JSONObject {
        val token = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token ?: throw IllegalStateException("Sign in to make calls")
        return withContext(Dispatchers.IO) {
            val c = URL(service + path).openConnection() as HttpURLConnection
            try {
                c.requestMethod = method
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                c.setRequestProperty("Accept", "application/json")
                c.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val ok = c.responseCode in 200..299
                val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                if (!ok) throw IllegalStateException(json.optString("error").ifBlank { "Call service error ${c.responseCode}" })
                json
            } finally {
                c.disconnect()
            }
        }
    }

    /**
     * 1:1 status changes: the callee answers (ACTIVE) or declines a DIALING call, the caller marks it MISSED,
     * and either side ends a DIALING or ACTIVE one. Terminal statuses are final. [cb] gets whether it was written.
     */
    fun updateCallStatus(roomId: String, status: String, cb: (Boolean) -> Unit = {}) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null || roomId.isBlank()) return cb(false)
        val ref = calls.document(roomId)
        db.runTransaction(Transaction.Function<Void?> { tx ->
            val call = tx.get(ref)
            val current = call.getString("status")
            check(call.exists() && uid in strings(call, "memberUids")) { "Not a member of this call" }
            val caller = call.getString("callerId") == uid
            val allowed = when (status) {
                "ACTIVE", "DECLINED" -> current == "DIALING" && !caller
                "MISSED" -> current == "DIALING" && caller
                "ENDED" -> current == "DIALING" || current == "ACTIVE"
                else -> false
            }
            check(allowed) { "Call is ${current?.lowercase()}" }
            val update = mutableMapOf<String, Any>("status" to status, "ringUids" to strings(call, "ringUids") - uid, "updatedAt" to FieldValue.serverTimestamp())
            if (status == "ACTIVE") update["joinedUids"] = (strings(call, "joinedUids") + uid).distinct()
            tx.update(ref, update)
            null
        }).addOnCompleteListener { cb(it.isSuccessful) }
    }

    /** Stops this member's ringing for a group call, which goes on for the others. */
    fun declineGroupCall(roomId: String, cb: (Boolean) -> Unit = {}) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return cb(false)
        val ref = calls.document(roomId)
        db.runTransaction(Transaction.Function<Void?> { tx ->
            val call = tx.get(ref)
            check(call.exists() && uid in strings(call, "memberUids")) { "Not a member of this call" }
            tx.update(ref, mapOf("ringUids" to strings(call, "ringUids") - uid, "declinedUids" to (strings(call, "declinedUids") + uid).distinct()))
            null
        }).addOnCompleteListener { cb(it.isSuccessful) }
    }

    /** Joins a private group call (CallRepositoryJoinPrivateGroupCall) or a listening room's conference (CallRepositoryJoinRoomConference). */
    suspend fun joinGroupCall(roomId: String) {
        val uid = uid()
        val ref = calls.document(roomId)
        val call = ref.get().await()
        val conversationId = call.getString("conversationId")
        val join = when {
            conversationId != null -> CallRepositoryJoinPrivateGroupCall(ref, conversationId, uid)
            call.getString("roomGroupId") != null -> CallRepositoryJoinRoomConference(ref, uid)
            else -> throw IllegalStateException("This is not a group call")
        }
        db.runTransaction(join).await()
    }

    /** Leaves a group call; the last member out ends it. */
    fun leaveGroupCall(roomId: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val ref = calls.document(roomId)
        db.runTransaction(Transaction.Function<Void?> { tx ->
            val call = tx.get(ref)
            if (!call.exists()) return@Function null
            val joined = strings(call, "joinedUids") - uid
            tx.update(ref, if (joined.isEmpty()) mapOf("joinedUids" to joined, "status" to "ENDED") else mapOf("joinedUids" to joined))
            null
        })
    }

    fun listenForSdp(roomId: String, type: String, cb: (String) -> Unit): ListenerRegistration =
        calls.document(roomId).collection("sdp").document(type).addSnapshotListener { snap, _ ->
            snap?.getString("sdp")?.takeIf { it.isNotBlank() }?.let(cb)
        }

    /** The caller reads the callee's candidates and the callee the caller's. */
    fun listenForIceCandidates(roomId: String, isCaller: Boolean, cb: (IceCandidate) -> Unit): ListenerRegistration =
        calls.document(roomId).collection(if (isCaller) "calleeCandidates" else "callerCandidates").addSnapshotListener { snap, _ ->
            snap?.documentChanges?.filter { it.type == DocumentChange.Type.ADDED }?.forEach { cb(candidate(it.document)) }
        }

    fun listenSignals(roomId: String, me: String, cb: (String, String, String, String) -> Unit): ListenerRegistration =
        calls.document(roomId).collection("signals").whereEqualTo("to", me).addSnapshotListener { snap, _ ->
            snap?.documentChanges?.filter { it.type == DocumentChange.Type.ADDED }?.map { it.document }?.forEach {
                cb(it.getString("from").orEmpty(), it.getString("type").orEmpty(), it.getString("sdp").orEmpty(), it.getString("connectionId").orEmpty())
            }
        }

    fun listenGroupCandidates(roomId: String, me: String, cb: (String, IceCandidate, String) -> Unit): ListenerRegistration =
        calls.document(roomId).collection("groupCandidates").whereEqualTo("to", me).addSnapshotListener { snap, _ ->
            snap?.documentChanges?.filter { it.type == DocumentChange.Type.ADDED }?.map { it.document }?.forEach {
                cb(it.getString("from").orEmpty(), candidate(it), it.getString("connectionId").orEmpty())
            }
        }

    private fun candidate(doc: DocumentSnapshot) =
        IceCandidate(doc.getString("sdpMid").orEmpty(), (doc.getLong("sdpMLineIndex") ?: 0L).toInt(), doc.getString("candidate").orEmpty())

    fun sendSignal(roomId: String, from: String, to: String, type: String, sdp: String, connectionId: String, isGroup: Boolean) {
        val room = calls.document(roomId)
        if (isGroup) {
            room.collection("signals").add(mapOf("from" to from, "to" to to, "type" to type, "sdp" to sdp, "connectionId" to connectionId, "createdAt" to FieldValue.serverTimestamp()))
        } else {
            room.collection("sdp").document(type).set(mapOf("from" to from, "sdp" to sdp, "createdAt" to FieldValue.serverTimestamp()))
        }
    }

    fun sendIceCandidate(roomId: String, from: String, to: String, candidate: IceCandidate, connectionId: String, isGroup: Boolean) {
        val room = calls.document(roomId)
        val fields = mapOf("from" to from, "to" to to, "connectionId" to connectionId, "sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex, "candidate" to candidate.sdp)
        if (isGroup) {
            room.collection("groupCandidates").add(fields)
        } else {
            room.get().addOnSuccessListener { call ->
                room.collection(if (call.getString("callerId") == from) "callerCandidates" else "calleeCandidates").add(fields)
            }
        }
    }

    /** Calls ringing this member: 1:1 calls still DIALING and group calls that are ACTIVE. */
    fun listenForIncomingCalls(cb: (IncomingCall) -> Unit): List<ListenerRegistration> {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return emptyList()
        return listOf(calls.whereArrayContains("ringUids", uid).addSnapshotListener { snap, _ ->
            snap?.documentChanges?.filter { it.type != DocumentChange.Type.REMOVED }?.map { it.document }?.forEach { d ->
                val group = d.getBoolean("isGroup") == true
                val ringing = d.getString("status") == if (group) "ACTIVE" else "DIALING"
                if (ringing && d.getString("callerId") != uid) {
                    cb(IncomingCall(d.id, group, d.getBoolean("isVideo") == true, d.getString("callerName").orEmpty(), d.getString("title").orEmpty()))
                }
            }
        })
    }
}
