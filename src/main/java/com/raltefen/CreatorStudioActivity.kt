/*
 * Builds every screen in code on one scrolling vertical column: page() clears the per-screen state
 * and starts a new column, and label(), button() and input() append views to it. The screens are a
 * dashboard, the user's own submissions, record lists, a submission form and an admin review flow.
 * Opening another submission or a child kind starts a fresh instance through intent extras. Async
 * actions go through work(), which sets busy so that button taps are ignored, and a picker result
 * that arrives meanwhile waits in pendingWork. Form values go into a "form" bundle on recreation,
 * and form() reads them back once.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class CreatorStudioActivity : AppCompatActivity() {
    /**
     * The container that every label, button and input is appended to; each page() call replaces
     * it, so later views land on the new screen.
     */
    private lateinit var column: LinearLayout
    /**
     * Always the second view of a page, below the title; work() writes its progress text here.
     */
    lateinit var status: TextView
    /**
     * Null for an unsaved submission; saveDraft replaces it with the id that save returns, so
     * later saves and actions target the same record.
     */
    var submissionId: String? = null
    /**
     * A blank kind together with a null submissionId selects the dashboard; loadForm overwrites it
     * from the stored record.
     */
    var kind = ""
    private var parentId: String? = null
    /**
     * Starts as DRAFT for new submissions and decides whether the form is editable and which
     * action buttons appear.
     */
    var submissionStatus = "DRAFT"
    /**
     * Maps each schema field key to its EditText or Spinner for the current screen; page() clears
     * it.
     */
    private val fields = mutableMapOf<String, View>()
    lateinit var email: EditText
    /**
     * Filled only for MOVIE, SITCOM, MICRODRAMA and EPISODE; when it is empty, saveDraft leaves
     * advisories out of the metadata.
     */
    private val advisoryChecks = mutableMapOf<String, CheckBox>()
    /**
     * Created only on editable forms; onSaveInstanceState stores a null or unchecked box as false.
     */
    var certification: CheckBox? = null
    var busy = false
    /**
     * Saved and restored, so the role chosen before the picker opened survives recreation.
     */
    var pendingRole = "media"
    /**
     * Holds form values from a previous instance; form() prefers them to stored data and then sets
     * this to null.
     */
    private var restoredForm: Bundle? = null
    /**
     * Begins as the bundled list; loadForm swaps in the server's list when it loads, and form()
     * builds the category field from it.
     */
    private var configuredCategories: List<String> = CreatorSubmissionSchema.categories
    /**
     * Holds at most one queued block, so a second picker result during the same work replaces the
     * first.
     */
    private var pendingWork: (suspend () -> Unit)? = null

    /**
     * Registered as a field so that it exists before the activity starts, as the Activity Result
     * API requires.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) {
        // A null uri means the picker was cancelled, so nothing is uploaded.
        uri -> uri ?: return@registerForActivityResult
        // The persistable grant is attempted inside runCatching, so a provider that refuses it
        // does not stop the upload.
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A result that arrives while other work runs is held and started once that work ends.
        if (busy) pendingWork = pickerUploadBlock(this, uri) else work(pickerUploadBlock(this, uri))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent, so ids assigned after launch, such as one from
        // saveDraft, survive recreation.
        submissionId = savedInstanceState?.getString("submissionId")
            ?: intent.getStringExtra("submissionId")
        kind = savedInstanceState?.getString("kind") ?: intent.getStringExtra("kind").orEmpty()
        parentId = savedInstanceState?.getString("parentId") ?: intent.getStringExtra("parentId")
        pendingRole = savedInstanceState?.getString("pendingRole") ?: "media"
        restoredForm = savedInstanceState?.getBundle("form")
        // Without a signed-in user, only a message and a Back button are shown, and nothing is
        // loaded.
        if (CreatorStudioRepository.auth.currentUser == null) {
            page("Kestrel Creator Studio")
            label("Sign in with your Kestrel account to create and manage private submissions.")
            button("Back") { finish() }
            return
        }
        if (kind.isBlank() && submissionId == null) dashboard() else loadForm()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("submissionId", submissionId)
        outState.putString("kind", kind)
        outState.putString("parentId", parentId)
        outState.putString("pendingRole", pendingRole)
        // The form bundle is written only while a form is on screen; the email field stays
        // initialized after leaving a form, but page() has emptied fields.
        if (fields.isNotEmpty() && ::email.isInitialized) outState.putBundle(
            "form",
            Bundle().apply {
                putString("contactEmail", email.text.toString())
                // A Spinner is saved as its selected item's text, which form() matches back with
                // indexOf on the options.
                fields.forEach { (key, view) ->
                    putString(key, when (view) {
                        is EditText -> view.text.toString()
                        is Spinner -> view.selectedItem.toString()
                        else -> ""
                    })
                }
                // Only the checked advisory names are stored.
                putStringArrayList(
                    "advisories",
                    ArrayList(advisoryChecks.filterValues { it.isChecked }.keys)
                )
                putBoolean("certified", certification?.isChecked == true)
            }
        )
    }

    private fun page(title: String) {
        // Clearing the maps first means onSaveInstanceState and saveDraft see only the current
        // screen's views.
        fields.clear()
        advisoryChecks.clear()
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 40, 24, 40)
            setBackgroundColor(Color.rgb(17, 19, 25))
        }
        // The ScrollView lets long forms scroll past the screen height.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(column) })
        label(title, 26f)
        status = label("")
    }

    /**
     * Returns the TextView, so callers such as page() can keep it and change its text later.
     */
    fun label(value: String, size: Float = 16f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0, 12, 0, 12)
    }.also { column.addView(it) }

    fun button(value: String, click: () -> Unit) = Button(this).apply {
        text = value; isAllCaps = false
    }.also { column.addView(it); it.setOnClickListener { if (!busy) click() } }

    private fun input(caption: String, value: String = "", multiline: Boolean = false) = EditText(this).apply {
        setText(value); setTextColor(Color.WHITE); setHintTextColor(Color.LTGRAY)
        // A multiline field swaps the capitalize-sentences flag for the multi-line flag and shows
        // at least 3 lines instead of 1.
        inputType = InputType.TYPE_CLASS_TEXT or if (multiline)
            InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        minLines = if (multiline) 3 else 1
    }.also { label(caption); column.addView(it) }

    /**
     * Returns at once when busy, so the block is dropped rather than queued; only the picker
     * queues through pendingWork.
     */
    fun work(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        status.text = "Working…"
        lifecycleScope.launch {
            runWork(block, this@CreatorStudioActivity)
            // pendingWork is cleared before it is handed to work(), so a queued block starts at
            // most once.
            pendingWork?.let { pendingWork = null; work(it) }
        }
    }

    /**
     * Each screen for another submission or kind runs in its own activity instance; null extras
     * are allowed.
     */
    private fun open(type: String, parent: String? = null, id: String? = null) {
        startActivity(Intent(this, CreatorStudioActivity::class.java)
            .putExtra("kind", type).putExtra("parentId", parent).putExtra("submissionId", id))
    }

    private fun dashboard() {
        page("Kestrel Creator Studio")
        label("Create authorized content. Your drafts and contact details remain private.")
        button("Upload a Reel") { open("REEL") }
        button("Submit a Podcast — create show") { open("PODCAST_SHOW") }
        button("Submit to Kestrel Cinema") {
            AlertDialog.Builder(this).setTitle("Cinema submission")
                .setItems(arrayOf("Movie", "Sitcom", "Microdrama")) { _, index ->
                    open(listOf("MOVIE", "SITCOM", "MICRODRAMA")[index])
                }.show()
        }
        button("Advertise with Kestrel — submit commercial") { open("COMMERCIAL") }
        button("My Content / My Podcasts / Ad Campaigns") { myContent() }
        // Each pair joins a button title to the collection name passed to records().
        listOf(
            "Distribution agreements" to "creatorAgreements",
            "Analytics" to "creatorAnalytics",
            "Revenue" to "creatorRevenue",
            "Statements" to "creatorStatements",
            "Payouts" to "creatorPayouts",
        ).forEach { (title, collection) -> button(title) { records(title, collection) } }
        // The moderation button is appended only after the admin check returns, so it appears
        // below the other buttons.
        work {
            if (CreatorStudioRepository.isAdmin()) button("Kestrel moderation queue") { reviewQueue() }
            status.text = "Signed in as ${CreatorStudioRepository.auth.currentUser?.displayName ?: "Kestrel creator"}"
        }
    }

    private fun myContent() {
        page("Private My Content"); button("Creator Studio") { dashboard() }
        button("My Podcasts") { startActivity(Intent(this, PodcastCreatorActivity::class.java)) }
        work {
            val rows = CreatorStudioRepository.mine()
            status.text = if (rows.isEmpty()) "No submissions yet." else
                "${rows.size} submissions — only published, public content enters discovery."
            // Rows are grouped by their status text and sorted alphabetically, so a missing status
            // forms its own "null" group.
            rows.groupBy { it.second["status"].toString() }.toSortedMap().forEach { (state, items) ->
                label(state.replace('_', ' '), 20f)
                items.forEach { (id, data) ->
                    val metadata = data["metadata"] as? Map<String, Any?>
                    button("${metadata?.get("title") ?: "Untitled"} • ${data["kind"]}") {
                        // The form opens in a new instance with the stored kind, parent and id.
                        open(data["kind"].toString(), data["parentId"] as? String, id)
                    }
                }
            }
        }
    }

    private fun records(title: String, collection: String) {
        page(title); button("Creator Studio") { dashboard() }
        work(recordsBlock(collection, this, title))
    }

    private fun loadForm() {
        page("Loading submission")
        work {
            // The result is empty for a new submission or an unknown id, and then the kind and
            // parent from the intent stay in use.
            val existing = submissionId?.let { CreatorStudioRepository.get(it) }.orEmpty()
            if (existing.isNotEmpty()) {
                kind = existing["kind"].toString()
                parentId = existing["parentId"] as? String
                submissionStatus = existing["status"].toString()
            }
            // A category the bundled list cannot show is chosen once the server's list arrives:
            // the restored choice first (form() clears it), else the stored one.
            val saved = (restoredForm?.getString("category") ?: (existing["metadata"] as? Map<*, *>)?.get("category")?.toString())
                ?.takeIf { it !in configuredCategories }
            // The form is built first with the bundled categories, so it can be used before the
            // configuration request finishes.
            form(existing)
            // Replace the category choices with the server's configured list, if it can be loaded.
            runCatching {
                // Any failure here is swallowed, and the form keeps the bundled list.
                CreatorStudioRepository.action("configuration")
            }.getOrNull()?.let { config ->
                config.optJSONArray("categories")?.let { array ->
                    val latest = (0 until array.length()).map { array.getString(it) }
                    configuredCategories = latest
                    (fields["category"] as? Spinner)?.let { category ->
                        val selected = saved ?: category.selectedItem?.toString()
                        category.adapter = ArrayAdapter(
                            this, android.R.layout.simple_spinner_dropdown_item, configuredCategories
                        )
                        // When the saved category appears in neither list, indexOf gives -1, so
                        // the spinner keeps its first option.
                        configuredCategories.indexOf(selected).takeIf { it >= 0 }?.let(category::setSelection)
                    }
                }
            }
        }
    }

    fun form(data: Map<String, Any?>) {
        page("${kind.replace('_', ' ')} submission")
        label(CreatorSubmissionSchema.POLICY)
        // A non-blank review note is added as a second line under the status.
        status.text = "Status: $submissionStatus" +
            data["reviewNote"]?.toString()?.takeIf { it.isNotBlank() }?.let { "\nReview: $it" }.orEmpty()
        if (kind == "COMMERCIAL") label("Paid advertising service. Payment and content approval are separate. Campaign activation requires verified payment; do not enter card numbers here.")
        val metadata = data["metadata"] as? Map<String, Any?> ?: emptyMap()
        // Only a verified account email is offered as the default contact address.
        val verifiedEmail = CreatorStudioRepository.auth.currentUser?.takeIf { it.isEmailVerified }?.email.orEmpty()
        val emailLabel = if (kind == "REEL") "Contact email (private, optional)" else "CONTACT EMAIL ADDRESS — REQUIRED (private)"
        email = input(emailLabel, restoredForm?.getString("contactEmail") ?: data["contactEmail"] as? String ?: verifiedEmail).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        CreatorSubmissionSchema.fields(kind, configuredCategories).forEach { field ->
            val raw = metadata[field.key]
            // List values are joined with ", ", which saveDraft splits again on commas; for
            // example ["a","b"] becomes "a, b".
            val value = restoredForm?.getString(field.key) ?: if (raw is List<*>) raw.joinToString(", ") else raw?.toString().orEmpty()
            // Fields without options become text inputs; a value missing from a field's options
            // leaves the Spinner on its first option.
            fields[field.key] = if (field.options.isEmpty()) input(field.label, value, field.multiline) else {
                label(field.label)
                Spinner(this).apply {
                    adapter = ArrayAdapter(this@CreatorStudioActivity, android.R.layout.simple_spinner_dropdown_item, field.options)
                    field.options.indexOf(value).takeIf { it >= 0 }?.let(::setSelection)
                    column.addView(this)
                }
            }
        }
        if (kind in setOf("MOVIE", "SITCOM", "MICRODRAMA", "EPISODE")) {
            label("Content advisories (separate from rating)")
            CreatorSubmissionSchema.advisories.forEach { value ->
                advisoryChecks[value] = CheckBox(this).apply {
                    text = value
                    setTextColor(Color.WHITE)
                    // A restored list takes priority over the stored one, even when the restored
                    // list is empty.
                    isChecked = (restoredForm?.getStringArrayList("advisories")
                        ?: metadata["advisories"] as? List<String>)?.contains(value) == true
                    column.addView(this)
                }
            }
        }
        // Statuses outside the schema's editable set give read-only fields and no upload, save or
        // submit buttons.
        val editable = submissionStatus in CreatorSubmissionSchema.editable
        email.isEnabled = editable
        fields.values.forEach { it.isEnabled = editable }
        advisoryChecks.values.forEach { it.isEnabled = editable }
        if (editable) {
            CreatorSubmissionSchema.roles(kind).forEach { role ->
                val asset = (data["assets"] as? Map<String, Any?>)?.get(role) as? Map<String, Any?>
                val roleLabel = if (role == "media" && kind == "PODCAST_EPISODE") "audio / video" else role
                // When the stored asset has an uploaded name, the button label shows it.
                button("Select $roleLabel file${asset?.get("uploadedName")?.let { " — $it" }.orEmpty()}") {
                    pendingRole = role
                    // The MIME filter depends on the role; for example "captions" allows text/vtt,
                    // application/x-subrip and text/plain.
                    val types = when (role) {
                        "artwork", "backdrop" -> arrayOf("image/jpeg", "image/png", "image/webp")
                        "captions" -> arrayOf("text/vtt", "application/x-subrip", "text/plain")
                        else -> if (kind == "PODCAST_EPISODE") arrayOf("audio/*", "video/mp4", "video/webm") else arrayOf("video/mp4", "video/webm")
                    }
                    picker.launch(types)
                }
            }
            certification = CheckBox(this).apply {
                text = CreatorSubmissionSchema.CERTIFICATION
                // A missing key reads as false, so a fresh form starts unchecked.
                isChecked = restoredForm?.getBoolean("certified") == true
                setTextColor(Color.WHITE); column.addView(this)
            }
            button("Save private draft") { work(saveDraftBlock(this)) }
            button("Submit for processing and Kestrel review") { work(submitBlock(this)) }
        }
        // These actions need a stored record, so they appear only after the first save.
        if (submissionId != null) {
            if (submissionStatus in setOf("PUBLISHED", "UNPUBLISHED", "REJECTED", "APPROVED"))
                button("Edit / revise submission") {
                    AlertDialog.Builder(this).setTitle("Start a revision?")
                        .setMessage("Published content and its published episodes will be unpublished. Your changes require review before publishing again.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Start revision") { _, _ -> work(reviseBlock(this)) }.show()
                }
            // Child items are opened with the current submission as their parent.
            if (kind == "PODCAST_SHOW") button("Add podcast episode") { open("PODCAST_EPISODE", submissionId) }
            if (kind in setOf("SITCOM", "MICRODRAMA")) button("Add season / part") { open("SEASON", submissionId) }
            if (kind == "SEASON") button("Add episode") { open("EPISODE", submissionId) }
            if (submissionStatus == "APPROVED") button("Publish / schedule approved content") { work(publishBlock(this)) }
            if (submissionStatus == "PUBLISHED") button("Unpublish") { work(unpublishBlock(this)) }
        }
        button("My Content") { myContent() }
        // Cleared so that later rebuilds, such as after a save, show stored data instead of the
        // restored values.
        restoredForm = null
    }

    suspend fun saveDraft() {
        // Text fields are trimmed; Spinner values are sent as the selected option text.
        val metadata = fields.mapValues { (_, view) -> when (view) {
            is EditText -> view.text.toString().trim()
            is Spinner -> view.selectedItem.toString()
            else -> ""
        }}.toMutableMap<String, Any>()
        // Only the exact text "true" becomes true; any other value, such as "yes", becomes false.
        listOf("adPermission", "explicit").forEach { key -> if (key in metadata) metadata[key] = metadata[key].toString() == "true" }
        // For example "a, b,,c" becomes the list a, b, c, with blank pieces dropped.
        if ("tags" in metadata) metadata["tags"] = metadata["tags"].toString().split(',').map(String::trim).filter(String::isNotEmpty)
        if (advisoryChecks.isNotEmpty()) metadata["advisories"] = advisoryChecks.filterValues(CheckBox::isChecked).keys.toList()
        // The returned id is kept, so the next save updates the same record.
        submissionId = CreatorStudioRepository.save(submissionId, kind, parentId, metadata, email.text.toString())
    }

    private fun reviewQueue() {
        page("Kestrel moderation"); button("Creator Studio") { dashboard() }
        work {
            // The check is repeated here, so the queue is never fetched for a user who is not an
            // admin.
            if (!CreatorStudioRepository.isAdmin()) throw IllegalArgumentException("Designated Kestrel administrator required.")
            val rows = CreatorStudioRepository.adminQueue()
            status.text = if (rows.isEmpty()) "No submissions awaiting review." else "${rows.size} submissions"
            rows.forEach { (id, data) ->
                val metadata = data["metadata"] as? Map<String, Any?>
                // A submission with no title shows "null" in its button label.
                button("${metadata?.get("title")} • ${data["kind"]}") { review(id, data) }
            }
        }
    }

    private fun review(id: String, data: Map<String, Any?>) {
        page("Review submission")
        // Shows the raw map values, including the private contact email, to the reviewer.
        label("Contact email (private): ${data["contactEmail"]}\nCreator: ${data["creatorId"]}\n${data["metadata"]}\nTechnical checks: ${data["technicalChecks"]}")
        label("Review the uploaded assets and rights documentation before approving. Container checks do not establish content safety or ownership.")
        @Suppress("UNCHECKED_CAST")
        val assets = data["assets"] as? Map<String, Any?>
        // One review button per asset role key, skipping keys that are not strings.
        assets?.keys?.filterIsInstance<String>()?.forEach { role -> button("Review $role") { work(reviewBlock(id, role, this)) } }
        val notes = input("Review note", multiline = true)
        val rightsBasis = input("Verified rights basis", multiline = true)
        val checks = listOf(
            "I reviewed all content against Kestrel policy",
            "I verified the distribution rights",
            "I verified the supplied official rating"
        ).map { text -> CheckBox(this).apply { this.text = text; setTextColor(Color.WHITE); column.addView(this) } }
        // Each label is shown with spaces, but the decision is passed with underscores, and the
        // three checkboxes are passed in list order.
        listOf("APPROVED", "NEEDS_CHANGES", "REJECTED").forEach { decision ->
            button(decision.replace('_', ' ')) {
                work(reviewDecisionBlock(id, decision, notes, rightsBasis, checks[0], checks[1], checks[2], this))
            }
        }
        button("Back to queue") { reviewQueue() }
    }
}
