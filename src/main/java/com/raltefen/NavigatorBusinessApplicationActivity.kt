/*
 * Builds a scrolling business advertising form entirely in code and drives a numbered sequence of
 * server actions: save, photo upload, sending and verifying an email code, and submission for
 * review. Most calls go through perform, which shows progress in the shared status line and opens
 * any returned Stripe checkout or billing page. The businessId field links the steps: it starts
 * null, is set by a save or by picking an existing application, and later steps refuse to run
 * until it exists. A startup config request enables priced plan buttons, sets the phone store link
 * and may reveal the staff review dialogs.
 */
package com.raltefen

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Holds form state between callbacks; button listeners, dialog callbacks and lifecycleScope
 * coroutines all run on the main thread, so these fields are read and written there.
 */
class NavigatorBusinessApplicationActivity : AppCompatActivity() {
    private val repo = NavigatorBusinessAdsRepository()
    /**
     * Maps each payload key to its input in the order field() is called; both save() and
     * openApplications() iterate this map, so a new field added through field() is sent and
     * reloaded without further changes.
     */
    private val fields = linkedMapOf<String, EditText>()
    /**
     * Null until a save returns an id or an existing application is chosen; photo upload, email
     * verification, submission, billing portal and checkout all check it first.
     */
    private var businessId: String? = null
    /**
     * Last known application state: "draft" after a save, "pending" after submit, or the server
     * value when an application is picked; only the selection summary displays it.
     */
    private var status = "new"
    private var phoneStoreUrl = ""
    private lateinit var statusText: TextView
    private lateinit var authorizedBox: CheckBox

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. The callback receives null when the picker is dismissed and
     * then does nothing; a chosen photo is uploaded only once businessId exists, otherwise a toast
     * asks for a save first.
     */
    private val selectPhoto = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { photo -> businessId?.let { id ->
            perform("Upload store photo") { repo.uploadPhoto(this, id, photo) }
        } ?: info("Save your application before uploading photos") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "MFAH Navigator · Business Advertising"
        val background = Color.rgb(20, 20, 22)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(background)
            setPadding(28, 24, 28, 34)
        }
        // The whole form lives in one vertical LinearLayout inside a ScrollView, because a
        // ScrollView accepts only one direct child.
        val scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)

        heading(root, "Apply to Advertise", 25f)
        TextView(this).apply {
            text = "30-day sponsored advertising. Applications are reviewed before activation. Customer star ratings cannot be purchased."
            setTextColor(Color.WHITE)
        }.also(root::addView)

        statusText = TextView(this).apply {
            text = "Application: not submitted"
            setTextColor(Color.rgb(220, 220, 220))
            setPadding(0, 20, 0, 15)
        }.also(root::addView)

        heading(root, "Advertising Prices · Every 30 Days", 20f)
        // Keyed by plan id so the config handler below can replace the proposed price text with
        // the verified amount for the matching plan.
        val rateLabels = linkedMapOf<String, TextView>()
        listOf(
            Triple("local", "Local Business", "$49"),
            Triple("featured", "Featured Business", "$99"),
            Triple("spotlight", "Premium Spotlight", "$199")
        ).forEach { (id, label, suggestedPrice) ->
            rateLabels[id] = TextView(this).apply {
                text = "$label · $suggestedPrice / 30 days (proposed; not active)"
                setTextColor(Color.WHITE); textSize = 15f
                setPadding(18, 14, 18, 14)
                setBackgroundColor(Color.rgb(43, 43, 47))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
            }.also(root::addView)
        }
        TextView(this).apply {
            text = "These are proposed introductory rates until MFAH enables the corresponding Stripe prices. Checkout shows the verified price before any payment."
            textSize = 13f; setTextColor(Color.LTGRAY)
            setPadding(0, 4, 0, 16)
        }.also(root::addView)

        heading(root, "Business Identity")
        // Each field() call adds a caption and an EditText and registers the input under the given
        // key, which becomes the JSON key sent by save().
        field(root, "name", "Legal business / storefront name")
        field(root, "category", "Category (gas, restaurant, retail, automotive, etc.)")
        field(root, "description", "Describe products and services")

        heading(root, "Verified Store Address")
        field(root, "street", "Street address")
        field(root, "city", "City")
        field(root, "region", "State / province")
        field(root, "postalCode", "Postal / ZIP code")
        field(root, "country", "Country code (US)")
        // Prefills the country with US; it stays editable and is sent like any other field.
        fields["country"]?.setText("US")

        heading(root, "Customer Contact")
        field(root, "businessEmail", "Business email address")
        field(root, "businessPhone", "Business phone number (required)")
        Button(this).apply {
            text = "Need a business number? Visit MFAH Phone Store"
            setOnClickListener {
                if (phoneStoreUrl.startsWith("https://")) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(phoneStoreUrl)))
                } else info("MFAH Phone Store purchase link has not been configured yet")
            }
        }.also(root::addView)
        field(root, "website", "Website (optional, https://)")
        field(root, "openingHours", "Business opening hours (optional)")

        authorizedBox = CheckBox(this).apply {
            text = "I am authorized to represent this business. I agree that MFAH will review the listing and that ads only run while paid."
            setTextColor(Color.WHITE)
        }
        root.addView(authorizedBox)

        heading(root, "Application & Verification")
        // The numbers in these labels give the intended order; the code itself only requires that
        // a save or a chosen application comes first, by checking businessId.
        button(root, "1 · Save business application") { save() }
        button(root, "2 · Upload storefront photo") { selectPhoto.launch("image/*") }
        button(root, "3 · Send business email verification code") {
            // businessId is read when the button is clicked, not when it is built, so a later save
            // or selection makes these buttons work without rebuilding them.
            businessId?.let { id -> perform("Send verification code") {
                repo.action("send_email_code", JSONObject().put("id", id))
            } } ?: info("Save your application first")
        }
        // The code is read from this field at click time and trimmed; its length is not checked
        // before sending.
        val code = EditText(this).apply {
            hint = "Enter 6-digit email code"; setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY); inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        root.addView(code)
        button(root, "4 · Verify business email") {
            businessId?.let { id -> perform("Verify business email") {
                repo.action("verify_email_code", JSONObject()
                    .put("id", id).put("code", code.text.toString().trim()))
            } } ?: info("Save your application first")
        }
        button(root, "5 · Submit for MFAH review") {
            businessId?.let { id -> perform("Submit application") {
                // status becomes "pending" only after the action returns normally, because also
                // runs on the result; a thrown error skips it and perform reports the failure.
                repo.action("submit_application", JSONObject().put("id", id)).also {
                    status = "pending"
                }
            } } ?: info("Save your application first")
        }

        heading(root, "30-Day Advertising Plans", 18f)
        TextView(this).apply {
            text = "Plan charges are displayed by Stripe before payment. Approval is required first. Renewals run every 30 days only when authorized in Stripe."
            setTextColor(Color.WHITE)
        }.also(root::addView)
        // Buttons start with placeholder text; the config handler enables only those whose plan
        // the server reports as available.
        val planButtons = mapOf(
            "local" to button(root, "Local Business · Billing not configured") { checkout("local") },
            "featured" to button(root, "Featured Business · Billing not configured") { checkout("featured") },
            "spotlight" to button(root, "Premium Spotlight · Billing not configured") { checkout("spotlight") }
        )
        // All plans start disabled, so a failed or slow config request leaves checkout
        // unreachable.
        planButtons.values.forEach { it.isEnabled = false }
        button(root, "Manage billing / cancel renewal") {
            businessId?.let { id -> perform("Open billing portal") {
                repo.action("billing_portal", JSONObject().put("businessId", id))
            } } ?: info("Choose an existing business first")
        }
        // Lets a user reload an earlier application instead of saving a new one, which also sets
        // businessId.
        button(root, "Open my existing business applications") {
            openApplications()
        }
        // Hidden by default; revealed only if config reports isAdmin as true.
        val adminButton = Button(this).apply {
            text = "MFAH staff · Review business applications and ratings"
            visibility = View.GONE
            setOnClickListener { openAdminQueue() }
        }.also(root::addView)

        // Plans are only enabled when the server reports a verified Stripe price.
        lifecycleScope.launch {
            // runCatching swallows any failure and leaves the defaults in place: plan buttons
            // disabled, admin button hidden, phone store link empty.
            runCatching { repo.action("config") }.onSuccess { config ->
                phoneStoreUrl = config.optString("phoneStoreUrl")
                if (config.optBoolean("isAdmin")) adminButton.visibility = View.VISIBLE
                val plans = config.optJSONArray("plans") ?: JSONArray()
                repeat(plans.length()) { index ->
                    val plan = plans.optJSONObject(index) ?: return@repeat
                    val id = plan.optString("id")
                    val button = planButtons[id] ?: return@repeat
                    // A plan is priced only when it is available, in usd and has a positive
                    // amount; anything else, for example currency "eur" or amount 0, leaves its
                    // button disabled.
                    if (plan.optBoolean("available") &&
                        plan.optString("currency") == "usd" &&
                        plan.optInt("unitAmount") > 0
                    ) {
                        // unitAmount is in cents: 4900 becomes 49.0 and formats as "$49.00 / 30
                        // days". Locale.US keeps a dot as the decimal separator whatever the
                        // device locale.
                        val amount = "$%.2f / 30 days".format(
                            Locale.US,
                            plan.optInt("unitAmount") / 100.0
                        )
                        // Only verified plans change their rate label; the others keep the
                        // proposed text set above.
                        rateLabels[id]?.text = "${plan.optString("label")} · $amount (Stripe verified)"
                        button.text = "${plan.optString("label")} · $amount · Select"
                        button.isEnabled = true
                    } else {
                        // The button text uses the server's label, replacing the placeholder even
                        // when the plan stays disabled.
                        button.text = "${plan.optString("label")} · Billing not configured"
                        button.isEnabled = false
                    }
                }
            }
        }
    }

    /**
     * Adds a section title; size defaults to 18f.
     */
    private fun heading(root: LinearLayout, label: String, size: Float = 18f) {
        root.addView(TextView(this).apply {
            text = label; textSize = size
            setTextColor(Color.rgb(244, 193, 90))
            setPadding(0, 16, 0, 10)
        })
    }

    /**
     * Adds a caption followed by its input and stores the input under id. A repeated id replaces
     * the earlier map entry while both views stay on screen. multiline switches to a box of at
     * least three lines.
     */
    private fun field(root: LinearLayout, id: String, hint: String, multiline: Boolean = false) {
        root.addView(TextView(this).apply {
            text = hint; textSize = 14f
            setTextColor(Color.WHITE)
            setPadding(0, 12, 0, 4)
        })
        fields[id] = EditText(this).apply {
            isSingleLine = !multiline
            if (multiline) minLines = 3
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            backgroundTintList = ColorStateList.valueOf(Color.rgb(244, 193, 90))
            this.hint = hint
        }.also(root::addView)
    }

    /**
     * Returns the button so callers such as the plan map can change its text and enabled state
     * later.
     */
    private fun button(root: LinearLayout, label: String, action: () -> Unit): Button =
        Button(this).apply {
            text = label
            isAllCaps = false
            setOnClickListener { action() }
        }.also(root::addView)

    private fun info(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Runs work in lifecycleScope, so it is cancelled with the activity. The status line first
     * shows "<success>...", then either the response's status ("successful" when the key is
     * absent) or the exception message. A URL from the response is launched only if it starts with
     * one of the two Stripe hosts; otherwise only the status text changes.
     */
    private fun perform(success: String, work: suspend () -> JSONObject) {
        lifecycleScope.launch {
            statusText.text = "$success..."
            try {
                val response = work()
                // ifBlank falls back to portalUrl when checkoutUrl is missing or empty, so a
                // checkout link takes precedence when both are present.
                val url = response.optString("checkoutUrl").ifBlank { response.optString("portalUrl") }
                // Only Stripe-hosted checkout or billing pages are opened.
                if (url.startsWith("https://checkout.stripe.com/") || url.startsWith("https://billing.stripe.com/")) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                statusText.text = "$success: ${response.optString("status", "successful")}. Check your application dashboard for updates."
            } catch (error: Exception) {
                statusText.text = "$success: ${error.message ?: "failed"}"
            }
        }
    }

    private fun save() {
        val payload = JSONObject()
        // Values are trimmed before sending; inputs left empty are still sent under their keys.
        fields.forEach { (id, field) -> payload.put(id, field.text.toString().trim()) }
        payload.put("authorized", authorizedBox.isChecked)
        // The id is added only after a first save or a selection, so the first save carries no id
        // and later ones carry the stored one.
        businessId?.let { payload.put("id", it) }
        perform("Save application") {
            // The id from the response is kept for every later step; this runs only when the
            // action returns without throwing.
            repo.action("save_application", payload).also {
                businessId = it.optString("id"); status = "draft"
            }
        }
    }

    private fun checkout(plan: String) {
        // Without a businessId the user gets a toast and no request is made; with one, the plan id
        // is sent and perform opens the returned checkout page.
        val id = businessId ?: run {
            info("Submit and receive MFAH approval before payment")
            return
        }
        perform("Start Stripe checkout") {
            repo.action("start_checkout", JSONObject().put("businessId", id).put("plan", plan))
        }
    }

    private fun openApplications() {
        lifecycleScope.launch {
            try {
                // Runs directly in lifecycleScope instead of through perform, so errors appear as
                // a toast and the status line is left untouched.
                val payload = repo.action("my_applications")
                val array = payload.optJSONArray("businesses") ?: JSONArray()
                if (array.length() == 0) {
                    info("You have no saved applications")
                    return@launch
                }
                // mapNotNull drops non-object entries, so the dialog index which matches
                // businesses, not the raw array.
                val businesses = (0 until array.length()).mapNotNull(array::optJSONObject)
                val labels = businesses.map {
                    "${it.optString("name")} · ${it.optString("status")}"
                }.toTypedArray<CharSequence>()
                AlertDialog.Builder(this@NavigatorBusinessApplicationActivity)
                    .setTitle("Your MFAH business applications")
                    .setItems(labels) { _, which ->
                        val selected = businesses[which]
                        businessId = selected.optString("id")
                        status = selected.optString("status")
                        // Each input is overwritten from the selected record; keys absent from the
                        // record become empty text, so no value from the previous form survives.
                        fields.forEach { (key, field) ->
                            field.setText(when (key) {
                                "postalCode" -> selected.optString("postalCode")
                                else -> selected.optString(key)
                            })
                        }
                        // The checkbox is ticked on selection, so a following save sends
                        // authorized as true.
                        authorizedBox.isChecked = true
                        // Summarizes the server-side state; paidUntil shows "not paid" when the
                        // key is absent.
                        statusText.text = "Selected ${selected.optString("name")} · $status · Email verified: ${selected.optBoolean("emailVerified")} · Sponsored ad active: ${selected.optBoolean("adActive")} · Paid until: ${selected.optString("paidUntil", "not paid")}"
                    }
                    .show()
            } catch (error: Exception) {
                info(error.message ?: "Could not load applications")
            }
        }
    }

    private fun openAdminQueue() {
        lifecycleScope.launch {
            try {
                // The queue is fetched once; the counts and both lists shown later come from this
                // snapshot, so the menu must be reopened to see new items.
                val queue = repo.action("review_queue")
                val applications = queue.optJSONArray("applications") ?: JSONArray()
                val reviews = queue.optJSONArray("reviews") ?: JSONArray()
                AlertDialog.Builder(this@NavigatorBusinessApplicationActivity)
                    .setTitle("MFAH Advertising · Staff review")
                    .setItems(arrayOf(
                        "Business applications (${applications.length()})",
                        "Customer reviews (${reviews.length()})"
                    )) { _, which ->
                        if (which == 0) adminApplications(applications)
                        else adminReviews(reviews)
                    }
                    .show()
            } catch (error: Exception) {
                info(error.message ?: "Staff access unavailable")
            }
        }
    }

    /**
     * Lists pending businesses by name and city; tapping one shows address, contacts, category,
     * description and photo count, then offers approval through coordinate entry, rejection with a
     * fixed reason, or cancel.
     */
    private fun adminApplications(array: JSONArray) {
        if (array.length() == 0) { info("No pending business applications"); return }
        val applications = (0 until array.length()).mapNotNull(array::optJSONObject)
        AlertDialog.Builder(this)
            .setTitle("Pending MFAH businesses")
            .setItems(applications.map {
                "${it.optString("name")} · ${it.optString("city")}"
            }.toTypedArray<CharSequence>()) { _, index ->
                val business = applications[index]
                val photos = business.optJSONArray("photos")
                val details = buildString {
                    append(business.optString("street")).append(", ")
                    append(business.optString("city")).append(", ")
                    append(business.optString("region")).append(" ")
                    append(business.optString("postalCode")).append("\n")
                    append("Email: ").append(business.optString("businessEmail")).append("\n")
                    append("Phone: ").append(business.optString("businessPhone")).append("\n")
                    append("Category: ").append(business.optString("category")).append("\n")
                    append(business.optString("description"))
                    // Only the number of photos is shown; a missing photos array counts as 0.
                    append("\nStore photos: ").append(photos?.length() ?: 0)
                    append(". Verify ownership, phone, storefront and coordinates independently.")
                }
                AlertDialog.Builder(this)
                    .setTitle(business.optString("name"))
                    .setMessage(details)
                    .setPositiveButton("Approve") { _, _ -> approveBusiness(business) }
                    .setNeutralButton("Reject") { _, _ ->
                        perform("Reject business") {
                            repo.action("review_business", JSONObject()
                                .put("id", business.optString("id"))
                                .put("decision", "rejected")
                                .put("reason", "Could not verify business details"))
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }.show()
    }

    /**
     * Asks staff for storefront coordinates before approval. The input types allow a sign and a
     * decimal point, and the click handler accepts only values that parse and lie in range.
     * Because AlertDialog buttons dismiss the dialog, a rejected entry still closes it and
     * approval must be restarted from the list.
     */
    private fun approveBusiness(business: JSONObject) {
        val geoForm = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(25, 5, 25, 5)
        }
        val latitude = EditText(this).apply {
            hint = "Verified storefront latitude"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or
                android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        val longitude = EditText(this).apply {
            hint = "Verified storefront longitude"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or
                android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        geoForm.addView(latitude); geoForm.addView(longitude)
        AlertDialog.Builder(this)
            .setTitle("Approve ${business.optString("name")}")
            .setMessage("Only enter independently verified coordinates for the physical storefront.")
            .setView(geoForm)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Approve business") { _, _ ->
                val lat = latitude.text.toString().toDoubleOrNull()
                val lng = longitude.text.toString().toDoubleOrNull()
                // Both values must parse and fall in range: latitude 45.5 with longitude -120.0
                // passes, latitude 95 fails the first range, and text such as "abc" parses to
                // null.
                if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                    info("Verified latitude and longitude required")
                    return@setPositiveButton
                }
                perform("Approve business") {
                    repo.action("review_business", JSONObject()
                        .put("id", business.optString("id"))
                        .put("decision", "approved")
                        .put("lat", lat).put("lng", lng))
                }
            }.show()
    }

    /**
     * Lists pending reviews as "★ <stars> · <body>"; choosing one offers publish, reject or
     * cancel, and each decision sends the review's id.
     */
    private fun adminReviews(array: JSONArray) {
        if (array.length() == 0) { info("No pending customer reviews"); return }
        val reviews = (0 until array.length()).mapNotNull(array::optJSONObject)
        AlertDialog.Builder(this)
            .setTitle("Reviews awaiting moderation")
            .setItems(reviews.map { "★ ${it.optInt("stars")} · ${it.optString("body")}" }
                .toTypedArray<CharSequence>()) { _, index ->
                val review = reviews[index]
                AlertDialog.Builder(this)
                    .setTitle("Review moderation")
                    .setMessage("★ ${review.optInt("stars")}\n${review.optString("body")}")
                    .setPositiveButton("Publish") { _, _ ->
                        perform("Publish review") {
                            // reviewId is read as an int here, while business ids are sent as
                            // strings.
                            repo.action("moderate_review", JSONObject()
                                .put("reviewId", review.optInt("id"))
                                .put("decision", "approved"))
                        }
                    }
                    .setNeutralButton("Reject") { _, _ ->
                        perform("Reject review") {
                            repo.action("moderate_review", JSONObject()
                                .put("reviewId", review.optInt("id"))
                                .put("decision", "rejected"))
                        }
                    }.setNegativeButton("Cancel", null).show()
            }.show()
    }
}
