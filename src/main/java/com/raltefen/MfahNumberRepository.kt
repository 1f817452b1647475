package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/** The member's MFAH calling number: a 10-digit internal number for Wi-Fi / data calls, shown as "MFAH 000-000-0000". */
object MfahNumberRepository {
    private var lastKnown: String? = null
    private var lastKnownUid: String? = null

    /** True when the last [mine] answered from the last known number because the calling service returned an error. */
    var serverFault = false
        private set

    fun display(number: String): String {
        val d = normalize(number)
        return if (d.length == 10) "MFAH ${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}" else "MFAH $number"
    }

    fun normalize(input: String): String = input.filter { it.isDigit() }

    fun looksValid(number: String): Boolean = number.length == 10 && number.all { it.isDigit() }

    /** Null when no number is activated; throws when the calling service cannot be reached. */
    suspend fun mine(): String? = try {
        val res = MfahPstnRepository.request("GET", "/calling-number")
        val number = if (res.isNull("number")) null else res.getString("number")
        serverFault = false
        lastKnown = number
        lastKnownUid = FirebaseAuth.getInstance().currentUser?.uid
        number
    } catch (e: MfahPstnRepository.PstnException) {
        if (e.status < 500 || lastKnown == null || lastKnownUid != FirebaseAuth.getInstance().currentUser?.uid) throw e
        serverFault = true
        lastKnown
    }

    /** Assigns the member's calling number (or returns the one already assigned) and saves it on the member profile. */
    suspend fun activate(): String {
        val number = MfahPstnRepository.request("POST", "/calling-number", org.json.JSONObject()).getString("number")
        lastKnown = number
        lastKnownUid = FirebaseAuth.getInstance().currentUser?.uid
        serverFault = false
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return number
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .set(mapOf("mfahNumber" to number), SetOptions.merge()).await()
        return number
    }
}
