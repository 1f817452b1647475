/*
 * Shows a screen for private location-sharing groups by clearing and refilling one vertical
 * LinearLayout, switching between a dashboard of groups and invitations and a detail view of one
 * group. Every server request goes through the repository's call inside a lifecycleScope
 * coroutine, and results are drawn when it returns; dashboardGen and selectedId let late responses
 * be dropped. Turning sharing on runs a chain of steps: a disclosure dialog, an optional duration
 * choice, the location permission, the notification permission on API 33 and above, and finally
 * setSharing, which updates the server and starts the background service. enablingId and
 * pendingShareMinutes carry that chain across the permission callbacks. While the screen is
 * resumed, a 15-second main-thread tick reloads the open group.
 */
package com.raltefen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Private location-sharing groups (My Circles). */
class MyCirclesActivity : AppCompatActivity() {
    /**
     * Every server request, and all reading of response maps through maps, string and enabled,
     * goes through this repository.
     */
    val api = MyCirclesRepository()
    private lateinit var contents: LinearLayout
    private val timer = Handler(Looper.getMainLooper())
    /**
     * Id of the group on screen, or null on the dashboard. The tick reads it to decide what to
     * reload, and coroutines compare it on return so that results for a group the user has
     * navigated away from are not drawn.
     */
    private var selectedId: String? = null
    /**
     * The current user's effective sharing state for the open group, as derived in loadGroup or
     * setSharing; it picks the ON/OFF button label and the status note.
     */
    private var mineSharing = false
    /**
     * Expiry in epoch milliseconds, or 0 when none was returned. In loadGroup a 0 with timed
     * sharing counts as expired, while in setSharing a 0 counts as no limit.
     */
    private var mineSharingUntil = 0L
    /**
     * True only when the user's own member record contains a sharingExpiresAt key. It decides
     * whether the consent dialog offers a duration and how the expiry is read.
     */
    private var supportsTimedSharing = false
    /**
     * Three states: null until the first checkins request, true after one succeeds, and false
     * after an UNSUPPORTED_ACTION error. Once false, check-ins are not requested again for the
     * life of this Activity.
     */
    private var checkinsSupported: Boolean? = null
    private var selectedName = ""
    /**
     * Set while a loadGroup is in flight and cleared in its finally block, so loads never overlap.
     */
    private var refreshing = false
    /**
     * Incremented by each dashboard call. A dashboard response whose captured value no longer
     * matches is discarded, so repeated refresh taps do not append duplicate sections.
     */
    private var dashboardGen = 0
    /**
     * Makes a second setSharing call return at once until the first one's coroutine finishes.
     */
    private var busy = false
    /**
     * Group whose enable flow is waiting on a permission result. When it is null, both permission
     * callbacks do nothing beyond clearing it.
     */
    private var enablingId: String? = null
    /**
     * Minutes sent with the enable request: one of the offered durations, or 0 when the server has
     * no timed sharing.
     */
    private var pendingShareMinutes = 15
    private val bg = Color.rgb(14, 16, 22)
    private val gold = Color.rgb(225, 185, 102)

    /**
     * Continues when either fine or coarse location was granted, because hasPermission accepts
     * either one; otherwise the flow is abandoned and the user is told sharing stays off.
     */
    private val locationPermission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val id = enablingId
            if (id != null && hasPermission()) requestNotificationPermissionThenEnable(id)
            else {
                enablingId = null
                if (id != null) info("Sharing remains OFF. Location permission was declined.")
            }
        }

    /**
     * enablingId is cleared before acting, so a stray later result cannot start sharing a second
     * time.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val id = enablingId
            enablingId = null
            if (id != null && granted) setSharing(id, true, pendingShareMinutes)
            else if (id != null) {
                info("Sharing remains OFF. Allow notifications to show the STOP SHARING control.")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val outer = ScrollView(this).apply { setBackgroundColor(bg) }
        contents = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(18), px(24), px(18), px(40)) }
        outer.addView(contents)
        setContentView(outer)
        // When signed out, only a Return button is shown and no server call is made.
        if (!api.isSignedIn()) {
            title("Sign in to MFAH Music first")
            addButton("Return") { finish() }
            return
        }
        dashboard()
    }

    override fun onResume() {
        super.onResume()
        // Removing the callback first keeps repeated resumes from stacking several ticks.
        timer.removeCallbacks(tick)
        timer.postDelayed(tick, 15_000)
    }

    override fun onPause() {
        timer.removeCallbacks(tick)
        // Keep the Activity quiet, but do not stop background sharing.
        super.onPause()
    }

    /**
     * Runs on the main looper and reposts itself every 15 seconds. It reloads only when a group is
     * open and no load is running. The false flag only hides error toasts; a successful load still
     * rebuilds the whole view.
     */
    private val tick = object : Runnable {
        override fun run() {
            selectedId?.let { if (!refreshing) loadGroup(it, false) }
            timer.postDelayed(this, 15_000)
        }
    }

    /**
     * Clearing selectedId stops the tick from reloading and makes any group load still in flight
     * discard its result. The static header appears at once, and the server sections are appended
     * later.
     */
    fun dashboard() {
        selectedId = null; mineSharing = false; mineSharingUntil = 0L; contents.removeAllViews()
        title("MFAH NAVIGATOR · MY CIRCLES")
        note("Private groups. Each member controls their own location. Sharing is OFF until you enable it.")
        addButton("Create a group") { createPrompt() }
        addButton("Refresh groups and invitations") { dashboard() }
        val gen = ++dashboardGen
        lifecycleScope.launch {
            try {
                val d = api.call("dashboard")
                // A newer dashboard call has already redrawn the screen, so this response is
                // dropped.
                if (gen != dashboardGen) return@launch
                val invites = api.maps(d["invites"]); val groups = api.maps(d["groups"])
                if (invites.isNotEmpty()) {
                    title("Invitations")
                    invites.forEach { i ->
                        val id = api.string(i, "circleId")
                        note("${api.string(i, "name")} — invited by ${api.string(i, "inviterName")}")
                        addButton("Accept invitation") { respond(id, true) }
                        addButton("Decline invitation") { respond(id, false) }
                    }
                }
                title("My groups (${groups.size})")
                if (groups.isEmpty()) note("No groups yet. Create one or accept an invitation.")
                groups.forEach { g ->
                    val name = api.string(g, "name"); val id = api.string(g, "id")
                    // This is the preference from the group list. Opening the group seeds
                    // mineSharing with it, and loadGroup then replaces it with the value derived
                    // from the member record.
                    val shared = api.enabled(g, "sharingEnabled")
                    note("$name (${api.string(g, "kind")}) · Sharing preference: ${if (shared) "ON" else "OFF"}")
                    addButton("Open $name") { selectedName = name; mineSharing = shared; loadGroup(id, true) }
                }
            } catch (e: Exception) { showError(e) }
        }
    }

    /**
     * Makes three sequential requests (group, locations, then check-ins) and renders them only if
     * the same group is still selected. fullRedraw only controls whether a failure is shown to the
     * user.
     */
    fun loadGroup(circleId: String, fullRedraw: Boolean) {
        // A load already running wins: a tap that arrives during a tick's load is ignored, even
        // one that opens a different group.
        if (refreshing) return
        refreshing = true
        // Set before the requests so that the check after them can tell whether the user moved
        // elsewhere in the meantime.
        selectedId = circleId
        lifecycleScope.launch {
            try {
                val d = api.call("group", mapOf("circleId" to circleId)); val loc = api.call("locations", mapOf("circleId" to circleId))
                val events = if (checkinsSupported == false) emptyList()
                else try {
                    api.call("checkins", mapOf("circleId" to circleId)).also { checkinsSupported = true }.let { api.maps(it["checkins"]) }
                } catch (e: IOException) {
                    // Only an UNSUPPORTED_ACTION message switches check-ins off for good. Any
                    // other IOException is rethrown to the outer catch.
                    if (e.message?.contains("UNSUPPORTED_ACTION") == true) {
                        checkinsSupported = false; emptyList()
                    } else throw e
                }
                if (selectedId != circleId) return@launch
                val members = api.maps(d["members"])
                val myId = FirebaseAuth.getInstance().currentUser?.uid
                val mine = members.firstOrNull { api.string(it, "uid") == myId }
                // Example: a record with sharingEnabled true and a sharingExpiresAt in the past
                // gives mineSharing false. When the key is absent, expiry is ignored and
                // sharingEnabled alone decides.
                supportsTimedSharing = mine?.containsKey("sharingExpiresAt") == true
                mineSharingUntil = (mine?.get("sharingExpiresAt") as? Number)?.toLong() ?: 0L
                mineSharing = if (mine == null) false
                else api.enabled(mine, "sharingEnabled") &&
                    !(supportsTimedSharing && mineSharingUntil <= System.currentTimeMillis())
                selectedName = api.string(d, "name")
                renderGroup(circleId, members, api.maps(loc["locations"]), events)
            } catch (e: Exception) {
                if (fullRedraw) showError(e)
            } finally { refreshing = false }
        }
    }

    /**
     * Rebuilds the entire group view from the lists fetched by loadGroup, in this order: controls,
     * sharing status, check-ins, members, fresh locations, then the leave or delete action.
     */
    private fun renderGroup(
        id: String,
        members: List<Map<String, Any?>>,
        locations: List<Map<String, Any?>>,
        checkins: List<Map<String, Any?>>
    ) {
        contents.removeAllViews()
        title(selectedName)
        note("You stay in this group when location sharing is OFF. Only you can change your own switch.")
        addButton("← All groups") { dashboard() }
        addButton("Invite by account email") { invitePrompt(id) }
        addButton("🗺 View group location map") {
            startActivity(Intent(this, MyCircleGroupMapActivity::class.java)
                .putExtra("circleId", id).putExtra("circleName", selectedName))
        }
        // Turning off goes straight to setSharing with 0 minutes. Turning on must first pass the
        // consent and permission chain.
        addButton(if (mineSharing) "Turn MY location OFF" else "Turn MY location ON") {
            if (mineSharing) setSharing(id, false, 0) else consentToBackgroundSharing(id)
        }
        // Empty when the expiry is 0 or already past, so the timed note can end with a blank time.
        val untilText = if (mineSharingUntil > System.currentTimeMillis())
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(mineSharingUntil)) else ""
        note(if (!mineSharing) "Location OFF: no position is available to this group; membership is unchanged."
        else if (supportsTimedSharing) "Sharing allowed until $untilText. Background updates require the active My Circles notification."
        else "Sharing preference ON. Background updates require the active My Circles notification; tap OFF to stop.")
        if (checkinsSupported == true) {
            title("Group safety check-ins")
            note("Group feed only. No push alert or emergency dispatch is connected yet.")
            addButton("✅ I'm safe — group check-in") { confirmCheckin(id, "safe") }
            addButton("Post HELP in group feed (no alerts)") { confirmCheckin(id, "help") }
            if (checkins.isEmpty()) note("No recent check-ins.")
        } else {
            note("Group check-ins are unavailable on the currently deployed AWS API.")
        }
        // Shows at most the first 10 check-ins in list order. A missing or non-positive createdAt
        // gives a blank time.
        checkins.take(10).forEach { c ->
            val whenMs = (c["createdAt"] as? Number)?.toLong() ?: 0L
            val whenText = if (whenMs > 0L)
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(whenMs)) else ""
            val what = if (api.string(c, "kind") == "help") "REQUESTED GROUP HELP" else "checked in safe"
            note("${api.string(c,"name")} · $what · $whenText")
        }
        title("Members (${members.size})")
        members.forEach { m ->
            val name = api.string(m, "name"); val uid = api.string(m, "uid")
            val mine = uid == FirebaseAuth.getInstance().currentUser?.uid
            note("${if (mine) "You ($name)" else name} · ${api.string(m, "role")} · ${if (api.enabled(m, "sharingEnabled")) "Sharing ON" else "Location hidden"}")
        }
        title("Current shared locations")
        if (locations.isEmpty()) note("No members are currently publishing a fresh location to this group.")
        locations.forEach { loc ->
            val name = api.string(loc, "name")
            note("$name · Fresh location available (tap for map, picture and calls)")
            addButton("View $name on Mapbox") {
                startActivity(Intent(this, MyCircleMapActivity::class.java).putExtra("circleId", id)
                    .putExtra("memberUid", api.string(loc, "uid")).putExtra("name", name))
            }
        }
        addButton("Refresh locations") { loadGroup(id, true) }
        // Only an owner role offers Delete. A user with no member record reads as an empty map and
        // is offered Leave.
        val me = members.firstOrNull { api.string(it, "uid") == FirebaseAuth.getInstance().currentUser?.uid }
        if (api.string(me ?: emptyMap(), "role") == "owner") addButton("Delete this group") { confirmDelete(id) }
        else addButton("Leave group (separate from Location OFF)") { confirmLeave(id) }
    }

    /**
     * Shows the background-sharing disclosure that matches the server's capability. Keep OFF does
     * nothing, so sharing is only ever enabled through this dialog.
     */
    private fun consentToBackgroundSharing(id: String) {
        val option = if (supportsTimedSharing) "Choose time limit" else "Turn ON"
        val disclosure = if (supportsTimedSharing)
            "Only accepted members can see your position. MFAH will keep sharing in the background until your chosen time limit or you turn it OFF. A persistent notification offers STOP SHARING. Positions expire within 2 minutes without fresh updates."
        else
            "Only accepted members can see your position. MFAH can keep sharing while other apps are open, with a persistent notification offering STOP SHARING. Sharing continues until you turn it OFF. Positions expire within 2 minutes without fresh updates; service interruptions may stop updates earlier."
        AlertDialog.Builder(this).setTitle("Share YOUR location in the background?").setMessage(disclosure)
            .setNegativeButton("Keep OFF", null).setPositiveButton(option) { _, _ ->
                if (supportsTimedSharing) chooseSharingDuration(id) else {
                    // 0 minutes is what gets sent when the server does not support timed sharing.
                    pendingShareMinutes = 0; requestPermissionsThenEnable(id)
                }
            }.show()
    }

    private fun chooseSharingDuration(id: String) {
        // values and labels are index-aligned: picking "1 hour" (index 3) sends 60 minutes.
        val values = intArrayOf(5, 15, 30, 60, 120)
        val labels = arrayOf("5 minutes", "15 minutes", "30 minutes", "1 hour", "2 hours")
        AlertDialog.Builder(this).setTitle("Automatically stop sharing after").setItems(labels) { _, i ->
            pendingShareMinutes = values[i]; requestPermissionsThenEnable(id)
        }.setNegativeButton("Cancel", null).show()
    }

    private fun requestPermissionsThenEnable(id: String) {
        // Recorded before any permission request so the callbacks know which group to enable.
        enablingId = id
        if (hasPermission()) requestNotificationPermissionThenEnable(id)
        else locationPermission.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    private fun requestNotificationPermissionThenEnable(id: String) {
        // The runtime notification permission exists only from API 33. Below that, or when it is
        // already granted, enabling proceeds directly.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            enablingId = id
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else { enablingId = null; setSharing(id, true, pendingShareMinutes) }
    }

    /**
     * Posts a safe or help entry after confirmation, then reloads the group if it is still on
     * screen so the new entry appears.
     */
    private fun confirmCheckin(id: String, kind: String) {
        val help = kind == "help"
        AlertDialog.Builder(this)
            .setTitle(if (help) "Post HELP to your group feed?" else "Check in as safe?")
            .setMessage(when {
                help -> "This posts a HELP message in your My Circles group feed only. It does NOT call emergency services or send a push alert. If there is immediate danger, contact your local emergency number."
                else -> "This posts a safe check-in in your group's private feed for 24 hours. It does not automatically reveal a location when sharing is OFF."
            })
            .setNegativeButton("Cancel", null)
            .setPositiveButton(if (help) "Post group request" else "Post safe check-in") { _, _ ->
                lifecycleScope.launch { try {
                    api.call("checkin", mapOf("circleId" to id, "kind" to kind))
                    info("Posted to group feed. Notifications are not connected yet.")
                    if (selectedId == id) loadGroup(id, true)
                } catch (e: Exception) { showError(e) } }
            }.show()
    }

    /**
     * Sends the preference to the server. When enabling, it then starts the background service
     * with the returned expiry. The busy flag drops overlapping calls, and the group is reloaded
     * afterwards whether the call succeeds or fails.
     */
    private fun setSharing(id: String, enabled: Boolean, minutes: Int) {
        if (busy) return
        busy = true
        // An OFF request stops local sharing first, even if the server call fails.
        if (!enabled) MyCirclesLocationService.pauseGroup(this, id)
        lifecycleScope.launch {
            try {
                // The response supplies sharingExpiresAt and sharingEnabled, which both the
                // service start and the local state are derived from.
                val r = api.call("sharing", mapOf(
                    "circleId" to id,
                    "enabled" to enabled,
                    "minutes" to minutes
                ))
                if (enabled) {
                    // The service needs the signed-in uid. Without one this throws, and the catch
                    // below reports it.
                    val uid = FirebaseAuth.getInstance().currentUser?.uid
                        ?: throw IllegalStateException("Sign in again to enable sharing")
                    try {
                        MyCirclesLocationService.start(this@MyCirclesActivity, id, uid,
                            (r["sharingExpiresAt"] as? Number)?.toLong() ?: 0L)
                    } catch (e: Exception) {
                        // Roll the server preference back to OFF; selectedId/mineSharing stay unchanged.
                        try { api.call("sharing", mapOf("circleId" to id, "enabled" to false)) } catch (_: Exception) {}
                        throw IllegalStateException("Could not start background sharing. Location was not started.", e)
                    }
                }
                // Example: enabled true, a response with sharingEnabled true and an expiry 15
                // minutes ahead gives mineSharing true. An expiry of 0 is treated as no limit.
                mineSharingUntil = (r["sharingExpiresAt"] as? Number)?.toLong() ?: 0L
                mineSharing = enabled && api.enabled(r, "sharingEnabled") &&
                    (mineSharingUntil == 0L || mineSharingUntil > System.currentTimeMillis())
                info(if (enabled) "Sharing enabled for this group. Check the active notification." else "Location OFF; you remain in the group.")
                if (selectedId == id) loadGroup(id, true)
            } catch (e: Exception) {
                // On a failed OFF request the local service has already been paused, so only the
                // server state is still unconfirmed.
                if (!enabled) info("Local sharing stopped. AWS OFF is not confirmed; retry when online. Old positions expire within two minutes.")
                showError(e); if (selectedId == id) loadGroup(id, true)
            } finally { busy = false }
        }
    }

    /**
     * Index 3 is refused before any name is asked for. The other choices are sent lowercased with
     * Locale.US, for example "Family" becomes "family".
     */
    private fun createPrompt() {
        val choices = arrayOf("Family", "Friends", "Custom", "Kids (guardian setup required)")
        AlertDialog.Builder(this).setTitle("Create a private circle").setItems(choices) { _, i ->
            if (i == 3) { info("Kids circles require verified guardian enrollment and are not enabled yet."); return@setItems }
            val input = EditText(this); input.hint = "Group name"
            AlertDialog.Builder(this).setTitle("Name your ${choices[i]} group").setView(input)
                .setNegativeButton("Cancel", null).setPositiveButton("Create") { _, _ ->
                    lifecycleScope.launch { try {
                        api.call("create", mapOf("name" to input.text.toString(), "kind" to choices[i].lowercase(Locale.US)))
                        dashboard()
                    } catch (e: Exception) { showError(e) } }
                }.show()
        }.show()
    }

    private fun invitePrompt(id: String) {
        val input = EditText(this); input.hint = "Member account email"; input.inputType = 33
        AlertDialog.Builder(this).setTitle("Invite a member").setMessage("Enter the email on the recipient's MFAH Music account. They must accept your invitation.").setView(input)
            .setNegativeButton("Cancel", null).setPositiveButton("Send") { _, _ -> lifecycleScope.launch { try {
                // The email is trimmed so stray surrounding spaces are not sent.
                api.call("invite", mapOf("circleId" to id, "email" to input.text.toString().trim()))
                info("Invitation sent")
            } catch (e: Exception) { showError(e) } } }.show()
    }

    /**
     * Sends the accept or decline answer, then redraws the dashboard so the invitation and any new
     * group are refreshed.
     */
    private fun respond(id: String, accept: Boolean) = lifecycleScope.launch { try { api.call("respond", mapOf("circleId" to id, "accept" to accept)); dashboard() } catch (e: Exception) { showError(e) } }

    /**
     * Local sharing for the group is paused before the leave request, so it stays stopped even if
     * that request fails and the membership remains.
     */
    private fun confirmLeave(id: String) = AlertDialog.Builder(this).setTitle("Leave this group?").setMessage("Leaving removes your membership and stops location sharing. To hide only your location, use Turn MY location OFF instead.")
        .setNegativeButton("Cancel", null).setPositiveButton("Leave") { _, _ -> lifecycleScope.launch { try { MyCirclesLocationService.pauseGroup(this@MyCirclesActivity, id); api.call("leave", mapOf("circleId" to id)); dashboard() } catch (e: Exception) { showError(e) } } }.show()

    /**
     * As with leave, the local service is paused for the group before the server delete is
     * attempted.
     */
    private fun confirmDelete(id: String) = AlertDialog.Builder(this).setTitle("Delete group for everyone?").setMessage("All memberships, invitations and shared locations for this group will be deleted.")
        .setNegativeButton("Cancel", null).setPositiveButton("Delete") { _, _ -> lifecycleScope.launch { try { MyCirclesLocationService.pauseGroup(this@MyCirclesActivity, id); api.call("delete", mapOf("circleId" to id)); dashboard() } catch (e: Exception) { showError(e) } } }.show()

    /**
     * Either precise or approximate location is enough to continue the enable flow.
     */
    private fun hasPermission() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * The text helpers append to contents, so the order of calls is the order on screen.
     */
    private fun title(s: String) = contents.addView(TextView(this).apply { text = s; textSize = 19f; setTextColor(gold); setPadding(0, px(16), 0, px(8)) })
    private fun note(s: String) = contents.addView(TextView(this).apply { text = s; textSize = 14f; setTextColor(Color.WHITE); setPadding(0, px(6), 0, px(7)) })
    private fun addButton(label: String, action: () -> Unit) = contents.addView(Button(this).apply { text = label; isAllCaps = false; setOnClickListener { action() } }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    fun info(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    /**
     * The exception message is shown to the user in a toast, with a fixed fallback when there is
     * none.
     */
    fun showError(e: Exception) {
        // Log only the exception type, not its message.
        Log.w("MFAHCircles", "Operation failed: ${e.javaClass.simpleName}")
        info(e.message ?: "Request failed. Check the AWS My Circles service.")
    }
    /**
     * Converts dp to pixels, truncating: at density 2.75, 18 dp gives 49 px.
     */
    private fun px(dp: Int) = (dp * resources.displayMetrics.density).toInt()
}
