/*
 * Runs a six-step phone-line signup wizard inside one activity, rebuilding a single vertical
 * LinearLayout in a ScrollView for every step. showStep clears that layout and dispatches to a
 * per-step builder, and the steps hand data forward through activity fields (addressMap,
 * selectedPlanId, selectedPhoneNumber, portingData). Payment goes through either Stripe's
 * PaymentSheet or PayPal web checkout. Both are guarded by checkoutInFlight and use checkoutKey as
 * the idempotency key. A successful payment sets paymentCompleted and paymentId, and the
 * activation step requires both before it calls submitApplication. The PayPal result comes back
 * through onNewIntent, which only acts while payPalClient and payPalAuthState are still held by
 * this instance.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.paypal.android.corepayments.CoreConfig
import com.paypal.android.corepayments.Environment
import com.paypal.android.paypalwebpayments.PayPalPresentAuthChallengeResult
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutClient
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutFinishStartResult
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutFundingSource
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutRequest
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Every step reads and writes the shared fields below, so the order in which steps run decides
 * what each later step sees.
 */
class MfahPstnActivationActivity : AppCompatActivity() {

    private var currentStep = 1
    /**
     * Assigned in onCreate before the first showStep. Every builder and createField adds views to
     * it, so none of them may run earlier.
     */
    private lateinit var root: LinearLayout

    /**
     * Empty means no plan is chosen yet, and step 2 then routes to the plan list. The value
     * "port_in" is set by the porting form and switches the payment and activation summaries and
     * the submitApplication payload.
     */
    internal var selectedPlanId = ""
    /**
     * Set either from a search result click (as returned by searchNumbers) or by the porting form
     * as 10 bare digits. It stays empty for plans that skip step 4, yet it is still passed to
     * checkout and activation.
     */
    internal var selectedPhoneNumber = ""
    /**
     * Filled only by step 1. mutableMapOf keeps insertion order, so the review step lists name,
     * email, street, city, state, zip in that order.
     */
    internal val addressMap = mutableMapOf<String, String>()
    /**
     * Either "local" or "toll_free". It is sent to searchNumbers, and only "local" requires at
     * least one filter before searching.
     */
    internal var searchType = "local"

    // Porting data track karne ke liye
    internal var portingData = mutableMapOf<String, String>()

    /**
     * Set from the checkout session response before presentPaymentSheet runs, which force-unwraps
     * it.
     */
    internal var paymentIntentClientSecret: String? = null
    private var publishableKey: String? = null
    /**
     * Constructed in onCreate because PaymentSheet registers its result callback with the
     * activity, which the library requires before the activity is started.
     */
    private lateinit var paymentSheet: PaymentSheet

    // PayPal (card-backup fallback) — the browser auth round-trip comes
    // back through this deep link.
    companion object {
        /**
         * Passed to PayPalWebCheckoutClient as the return scheme. The browser flow comes back with
         * a URL in this scheme, which arrives in onNewIntent.
         */
        private const val PAYPAL_URL_SCHEME = "com.raltefen.paypal"
    }
    /**
     * A new client is made per PayPal order and kept so onNewIntent can call finishStart on the
     * same instance. While it is null, onNewIntent ignores incoming intents.
     */
    private var payPalClient: PayPalWebCheckoutClient? = null
    /**
     * Comes from client.start and is required by finishStart. It is cleared on every definitive
     * finish result, so a repeated deep link is not processed twice.
     */
    private var payPalAuthState: String? = null
    /**
     * Sent to submitApplication so that paymentId can be read as a Stripe intent id or a PayPal
     * order id.
     */
    internal var paymentProvider = "stripe" // set to "paypal" once a PayPal order is created

    // One key per activity instance; checkout retries reuse it.
    internal val checkoutKey by lazy { UUID.randomUUID().toString() }
    /**
     * Blocks a second submitApplication while one is running. It is reset only on failure, because
     * success finishes the activity.
     */
    internal var activationInFlight = false
    /**
     * Shared by the Stripe and PayPal paths, so while one checkout is pending a tap on the other
     * is ignored. It is cleared on every failure, cancel, sheet result and capture outcome.
     */
    internal var checkoutInFlight = false
    /**
     * Null when the checkout response has no customerConfig object, in which case the sheet is
     * shown without a customer.
     */
    internal var customerConfig: PaymentSheet.CustomerConfiguration? = null
    private var customerId: String? = null
    private var ephemeralKeySecret: String? = null

    // Set when the Stripe sheet completes or a PayPal capture succeeds.
    // Activation is not allowed before this becomes true.
    internal var paymentCompleted = false
    /**
     * Holds the Stripe payment_intent_id or the PayPal order_id. The activation gate rejects a
     * null or empty value.
     */
    internal var paymentId: String? = null

    // Status line on the payment step.
    internal var paymentStatusView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize Stripe Payment Sheet
        paymentSheet = PaymentSheet(this, ::onPaymentSheetResult)

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Color.BLACK)
        }

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(48), dp(24), dp(60))
        }

        scroll.addView(root)
        setContentView(scroll)

        // Starting step can be given by the caller
        val startStepFromIntent = intent.getIntExtra("START_STEP", 1)
        // Only consulted when no plan was preselected.
        val shouldForcePorting = intent.getBooleanExtra("FORCE_PORTING", false)
        val preselectedPlan = intent.getStringExtra("PRESELECTED_PLAN_ID")

        // A preselected plan takes precedence. For example, PRESELECTED_PLAN_ID="x" with
        // FORCE_PORTING=true still opens START_STEP (default 1), not step 4.
        if (!preselectedPlan.isNullOrEmpty()) {
            // Plan already selected by the caller
            selectedPlanId = preselectedPlan
            // Starting at step 4 or 5 here skips step 1, so addressMap stays empty unless the user
            // goes back.
            showStep(startStepFromIntent)
        } else if (shouldForcePorting) {
            // Opens the number step, where the porting form is one tap away.
            showStep(4)
        } else {
            showStep(startStepFromIntent)
        }
    }

    /**
     * Rebuilds the whole screen, so anything typed but not copied into a field is lost. For
     * example, after EDIT DETAILS the address inputs reopen blank and only the Firebase name and
     * email come back prefilled.
     */
    internal fun showStep(step: Int) {
        this.currentStep = step
        root.removeAllViews()

        // Any number outside 1–6 gets the generic title and a divider but no body, because the
        // dispatch below has no else branch.
        val stepTitle = when(step) {
            1 -> "1. APPLICATION & IDENTITY"
            2 -> "2. REVIEW INFORMATION"
            3 -> "3. CHOOSE YOUR PLAN"
            4 -> "4. SELECT PHONE NUMBER"
            5 -> "5. PAYMENT & BILLING"
            6 -> "6. FINAL ACTIVATION"
            else -> "MFAH PHONE"
        }

        root.addView(tv(stepTitle, 22f, Color.WHITE, bold = true))
        val line = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(2)).apply {
                topMargin = dp(8); bottomMargin = dp(24)
            }
            // A 2dp dark-red divider with fixed margins separates the title from the step body.
            setBackgroundColor(Color.rgb(150, 0, 0))
        }
        root.addView(line)

        when (step) {
            1 -> buildApplicationStep()
            2 -> buildReviewStep()
            3 -> buildPlanStep()
            4 -> buildNumberStep()
            5 -> buildPaymentStep()
            6 -> buildActivationStep()
        }
    }

    // --- STEP 1: APPLICATION ---
    private fun buildApplicationStep() {
        // When no user is signed in, this is null and the name and email fields start empty.
        val user = FirebaseAuth.getInstance().currentUser

        root.addView(tv("PREFILLED ACCOUNT INFORMATION", 12f, Color.GRAY, bold = true))
        val nameField = createField("Full Name", user?.displayName ?: "")
        val emailField = createField("Email Address", user?.email ?: "") // Pre-filled from Firebase!
        // Added only for display. The returned field is not kept.
        createField("Contact Phone", "") // Empty (User enters one they can be reached at)

        // The `top` argument is applied as top padding inside tv, which puts a gap above this
        // section heading.
        root.addView(tv("REGULATORY EMERGENCY ADDRESS", 12f, Color.GRAY, bold = true, top = dp(24)))
        val streetField = createField("Street Address", "")
        val cityField = createField("City", "")
        val stateField = createField("State (e.g. MO)", "")
        val zipField = createField("Zip Code", "")

        root.addView(premiumButton("CONTINUE TO REVIEW") {
            // Validate the emergency address before advancing.
            val streetMissing = streetField.text.isNullOrBlank()
            val cityMissing = cityField.text.isNullOrBlank()
            val stateInvalid = stateField.text.toString().trim().length != 2
            val zipInvalid = zipField.text.toString().trim().length < 5
            // Any failed check keeps the user on step 1 and leaves addressMap unchanged.
            if (streetMissing || cityMissing || stateInvalid || zipInvalid) {
                Toast.makeText(this, "Enter a complete emergency address (street, city, 2-letter state, ZIP).", Toast.LENGTH_LONG).show()
                return@premiumButton
            }
            // The untrimmed text is stored, and name and email are not validated, so a missing
            // display name is stored as an empty string.
            addressMap["name"] = nameField.text.toString()
            addressMap["email"] = emailField.text.toString()
            addressMap["street"] = streetField.text.toString()
            addressMap["city"] = cityField.text.toString()
            addressMap["state"] = stateField.text.toString()
            addressMap["zip"] = zipField.text.toString()
            showStep(2)
        })
    }

    // --- STEP 2: REVIEW ---
    private fun buildReviewStep() {
        root.addView(tv("Please verify your identity and address details for regulatory compliance.", 14f, Color.LTGRAY))

        val summary = StringBuilder()
        // Each entry is printed as "KEY: value" on its own line, for example "STATE: MO".
        addressMap.forEach { (k, v) -> summary.append("${k.uppercase()}: $v\n") }

        root.addView(tv(summary.toString(), 16f, Color.WHITE, top = dp(20)).apply {
            background = darkBg()
            setPadding(dp(16), dp(16), dp(16), dp(16))
        })

        root.addView(premiumButton("CONFIRM & CONTINUE") {
            // With a plan already set (by the caller or the porting form), the plan list is
            // skipped. The PLAN_TYPE extra, defaulting to "PHONE", decides whether a number must
            // still be picked.
            if (selectedPlanId.isNotEmpty()) {
                // PHONE/EFAX plans need a number (4), everything else goes to payment (5)
                val selectedType = intent.getStringExtra("PLAN_TYPE") ?: "PHONE"
                if(selectedType == "PHONE" || selectedType == "EFAX") {
                    showStep(4)
                } else {
                    showStep(5)
                }
            } else {
                showStep(3)
            }
        })
        // Goes back through showStep(1), which rebuilds the form from scratch.
        root.addView(secondaryButton("EDIT DETAILS") { showStep(1) })
    }

    // --- STEP 3: PLANS ---
    private fun buildPlanStep() {
        root.addView(tv("Select your MFAH Phone service level.", 14f, Color.LTGRAY))

        // Plan category from the intent, PHONE by default
        val categoryType = intent.getStringExtra("PLAN_TYPE") ?: "PHONE"

        // The catalog loads in a coroutine tied to the activity lifecycle, and cards are appended
        // to root once the response arrives.
        lifecycleScope.launch {
            try {
                // Backend se data lene wala function categoryType pass karega
                val plans = MfahPstnRepository.getCatalog(categoryType)

                // An empty catalog shows a message and no cards, leaving the user without a way
                // forward on this step.
                if (plans.isEmpty()) {
                    root.addView(tv("No plans available at this moment.", 14f, Color.RED, top = dp(20)))
                    return@launch
                }

                // One tappable card per plan, added in catalog order below the intro text.
                plans.forEach { plan ->
                    val card = LinearLayout(this@MfahPstnActivationActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        background = cardBg()
                        setPadding(dp(16), dp(16), dp(16), dp(16))
                        // Picking a plan routes by the plan's own type, not by the intent extra.
                        // PHONE and EFAX plans need a number (step 4), and all others go straight
                        // to payment.
                        setOnClickListener { selectedPlanId = plan.id
                            // Card click karte hi check karein ke kahan jana hai
                            if (plan.type == "PHONE" || plan.type == "EFAX") {
                                showStep(4) // Pehle Number select karega
                            } else {
                                showStep(5) // Direct payment
                            }
                        }
                    }

                    // Catalog ke mutabiq info display
                    card.addView(tv(plan.name, 18f, Color.WHITE, bold = true))
                    card.addView(tv(MfahPhonePlanDescriptions.forPlan(plan), 13f, Color.LTGRAY, top = dp(4)))
                    // The price suffix depends on plan type. For example, a FEE plan with price
                    // "19.99" and currency "USD" shows "19.99 USD one-time", and any other type
                    // shows "19.99 USD / month".
                    card.addView(
                        tv(
                            "${plan.monthlyPrice} ${plan.currency}" + if (plan.type == "FEE") " one-time" else " / month",
                            14f, Color.rgb(255, 70, 70), bold = true, top = dp(8)
                        )
                    )

                    // Compared as text, so only the exact string "0.00" hides the fee line. FEE
                    // plans never show it.
                    if (plan.type != "FEE" && plan.activationFee != "0.00") {
                        card.addView(tv("Activation Fee: ${plan.activationFee} ${plan.currency}", 12f, Color.GRAY, top = dp(2)))
                    }

                    // A 16dp top margin spaces the cards apart, and each card stretches to full
                    // width.
                    root.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
                }

            } catch (e: Exception) {
                // Shows userMessage(e) rather than the raw exception text.
                root.addView(tv("Error loading plans: ${MfahPstnRepository.userMessage(e)}", 14f, Color.RED, top = dp(20)))
            }
        }
    }

    // --- STEP 4: NUMBER SEARCH ---
    private fun buildNumberStep() {
        root.addView(tv("SEARCH FOR A NEW NUMBER", 12f, Color.GRAY, bold = true))

        // Holds the LOCAL and TOLL-FREE buttons side by side. Their real click handlers are set
        // below, after refreshTypeButtons exists.
        val typeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val localBtn = secondaryButton("LOCAL") { }
        val tollFreeBtn = secondaryButton("TOLL-FREE") { }
        fun refreshTypeButtons() {
            // The selected type is shown at full opacity and the other at 0.45.
            localBtn.alpha = if (searchType == "local") 1f else 0.45f
            tollFreeBtn.alpha = if (searchType == "toll_free") 1f else 0.45f
        }
        // Switching the type only changes searchType and the highlighting. It does not run a
        // search.
        localBtn.setOnClickListener { searchType = "local"; refreshTypeButtons() }
        tollFreeBtn.setOnClickListener { searchType = "toll_free"; refreshTypeButtons() }
        // searchType survives rebuilds, so returning to this step keeps the earlier choice
        // highlighted.
        refreshTypeButtons()
        // Zero width with weight 1 splits the row in half. These params replace the full-width
        // ones secondaryButton sets.
        typeRow.addView(localBtn, LinearLayout.LayoutParams(0, dp(54), 1f).apply { marginEnd = dp(6) })
        typeRow.addView(tollFreeBtn, LinearLayout.LayoutParams(0, dp(54), 1f).apply { marginStart = dp(6) })
        root.addView(typeRow)

        val areaField = createField("Area Code (e.g. 816)", "").apply {
            // Brings up a numeric keyboard. The length check below is the only validation.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            tag = "search_area"
        }
        val stateField = createField("State (e.g. MO)", "").apply { tag = "search_state" }
        val cityField = createField("City (e.g. Kansas City)", "").apply { tag = "search_city" }
        val resultList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Created before the search button so the click handler can update it. It is added to root
        // further down.
        val statusText = tv("", 13f, Color.LTGRAY, top = dp(16))

        root.addView(premiumButton("SEARCH AVAILABLE NUMBERS") {
            val area = areaField.text.toString().trim()
            val state = stateField.text.toString().trim()
            val city = cityField.text.toString().trim()
            // The area code is optional, but if given it must be exactly 3 characters, so "81" and
            // "8160" are both rejected.
            if (area.isNotEmpty() && area.length != 3) {
                Toast.makeText(this, "Area code must be 3 digits", Toast.LENGTH_SHORT).show()
                return@premiumButton
            }
            // A local search needs at least one filter, while a toll-free search may run with
            // none.
            if (searchType == "local" && area.isEmpty() && state.isEmpty() && city.isEmpty()) {
                Toast.makeText(this, "Enter an area code, state or city", Toast.LENGTH_SHORT).show()
                return@premiumButton
            }
            // Clears old results and shows progress before the request.
            resultList.removeAllViews()
            statusText.setTextColor(Color.LTGRAY)
            statusText.text = "Searching live carrier inventory..."
            lifecycleScope.launch {
                try {
                    val numbers = MfahPstnRepository.searchNumbers(area, state, city, searchType)
                    // Cleared again when the response arrives, so overlapping searches do not
                    // stack results and the latest response to return is what stays on screen.
                    resultList.removeAllViews()
                    if (numbers.isEmpty()) {
                        statusText.text = "No numbers are currently available for those filters. Try a nearby area code or a different city."
                        return@launch
                    }
                    // For example, "12 available numbers (live carrier pricing)".
                    statusText.text = "${numbers.size} available numbers (live carrier pricing)"
                    numbers.forEach { info ->
                        val capabilities = listOfNotNull(
                            if (info.voice) "Voice" else null,
                            if (info.sms) "SMS" else null,
                            if (info.mms) "MMS" else null
                        ).joinToString(" • ").ifEmpty { "Capabilities not reported" }
                        // Null parts are dropped. For example, city null and state "MO" gives
                        // "MO", and both null gives "".
                        val location = listOfNotNull(info.city, info.state).joinToString(", ")
                        // For example, monthlyPrice "1.15" with setupFee "0.00" gives "$1.15/mo",
                        // and with setupFee "2.00" gives "$1.15/mo + $2.00 setup". A null
                        // monthlyPrice gives "Price unavailable" whatever the setup fee is.
                        val priceText = info.monthlyPrice?.let {
                            val setup = info.setupFee?.takeIf { value -> value != "0.00" }?.let { value -> " + $$value setup" } ?: ""
                            "$$it/mo$setup"
                        } ?: "Price unavailable"
                        // The label has three lines: the number, then location (if any) with
                        // capabilities, then price.
                        val itemBtn = secondaryButton("${info.phoneNumber}\n${if (location.isNotEmpty()) "$location • " else ""}$capabilities\n$priceText") {
                            // Stores the number as returned by the search and goes straight to
                            // payment.
                            selectedPhoneNumber = info.phoneNumber
                            showStep(5)
                        }.apply {
                            // Wrap-content height replaces secondaryButton's fixed 54dp, so the
                            // three-line label fits.
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply { topMargin = dp(12) }
                        }
                        resultList.addView(itemBtn)
                    }
                } catch (e: Exception) {
                    // On error, any partial list is removed and the status turns red with
                    // userMessage(e).
                    resultList.removeAllViews()
                    statusText.setTextColor(Color.rgb(255, 120, 120))
                    statusText.text = MfahPstnRepository.userMessage(e)
                }
            }
        })

        // Views appear in the order they are added, so status and results sit below the search
        // button even though they were created above it.
        root.addView(statusText)
        root.addView(resultList)

        // Already have a number? Enter a porting-request route
        val orText = tv("OR", 14f, Color.GRAY, bold = true, top = dp(20)).apply { gravity = Gravity.CENTER }
        root.addView(orText)
        // Opens the porting form without showStep, so currentStep stays 4 and the step title and
        // divider are replaced by the form's own heading.
        root.addView(secondaryButton("PORT MY EXISTING NUMBER") { showPortingStep() })
    }

    private fun showPortingStep() {
        // Clears the number search screen, including any results.
        root.removeAllViews()
        root.addView(tv("PORT MY EXISTING NUMBER", 22f, Color.WHITE, bold = true))
        // The fee shown here is fixed text, matching the one in the payment summary.
        root.addView(tv("Transfer your current number to MFAH Phone service. A one-time fee of $19.99 applies.", 14f, Color.LTGRAY, top = dp(8)))

        val portNumberField = createField("Number to Port (e.g. 2145550123)", "")
        val currentProviderField = createField("Current Service Provider", "")
        val accountField = createField("Account Number", "")
        val portPinField = createField("Transfer PIN", "")

        root.addView(premiumButton("CONTINUE TO PAYMENT") {
            // Keeps digits only and drops one leading "1". For example, "+1 (214) 555-0123"
            // becomes "12145550123" and then "2145550123".
            val num = portNumberField.text.toString().filter { it.isDigit() }.removePrefix("1")
            // The number, provider and account number are required, and the transfer PIN may be
            // left blank.
            if (num.length != 10 || currentProviderField.text.isNullOrBlank() || accountField.text.isNullOrBlank()) {
                Toast.makeText(this, "Enter a 10-digit number, your current provider and account number.", Toast.LENGTH_LONG).show()
                return@premiumButton
            }
            // These values are overwritten only when validation passes, so an earlier plan choice
            // is replaced by the port-in sentinel.
            selectedPhoneNumber = num
            selectedPlanId = "port_in"

            // Saari details ek jagah store karein taaki 6th step par "submitApplication" ke sath bhej sakein
            portingData["number_to_port"] = selectedPhoneNumber
            // Stored raw, alongside the normalized number, and sent with submitApplication only
            // when selectedPlanId is "port_in".
            portingData["provider"] = currentProviderField.text.toString()
            portingData["account_number"] = accountField.text.toString()
            portingData["pin"] = portPinField.text.toString()

            // Moves on to payment with the porting details already captured.
            showStep(5) // Payment step
        })
        // Goes back to the number search, which is rebuilt empty.
        root.addView(secondaryButton("BACK") { showStep(4) })
    }

    // --- STEP 5: PAYMENT ---
    private fun buildPaymentStep() {
        // Step 5 shows the order summary and the two payment buttons, Stripe first and PayPal as
        // backup.
        root.addView(tv("Review your selection and complete payment setup.", 14f, Color.LTGRAY))

        // A port-in shows the fixed fee, and any other order shows the raw plan id and the chosen
        // number.
        val summary = if(selectedPlanId == "port_in") {
            "ACTION: PORT NUMBER\nNUMBER: $selectedPhoneNumber\nFEE: $19.99"
        } else {
            "PLAN: MFAH PHONE $selectedPlanId\nNUMBER: $selectedPhoneNumber\nSTATUS: Ready for Checkout"
        }

        root.addView(tv(summary, 16f, Color.WHITE, bold = true, top = dp(20)).apply {
            background = darkBg()
            setPadding(dp(16), dp(16), dp(16), dp(16))
        })

        root.addView(tv("PAYMENT BOUNDARY", 12f, Color.rgb(255, 70, 70), bold = true, top = dp(32)))
        root.addView(tv("MFAH uses secure tokenized billing. Your card data is never stored on our servers. " +
                "Card (Stripe) is the primary method; PayPal is available as a backup.", 13f, Color.GRAY))

        // Rebuilt with the step, so later coroutine and deep-link callbacks write to whichever
        // status line is currently on screen.
        val statusText = tv("", 13f, Color.rgb(255, 170, 0), top = dp(12)).also { paymentStatusView = it }
        root.addView(statusText)

        // Native Payment Sheet Integration Button
        root.addView(premiumButton("PAY WITH CARD (STRIPE)") {
            // Once paid, this button only moves the user to activation, so no second checkout is
            // started.
            if (paymentCompleted) {
                Toast.makeText(this, "Payment already completed for this order.", Toast.LENGTH_SHORT).show()
                showStep(6)
                return@premiumButton
            }
            // Ignores taps while a Stripe or PayPal checkout is pending.
            if (checkoutInFlight) return@premiumButton
            checkoutInFlight = true
            lifecycleScope.launch {
                try {
                    // Reuses checkoutKey, so every retry in this activity instance sends the same
                    // idempotency key.
                    val checkoutData = MfahPstnRepository.createCheckoutSession(
                        selectedPlanId,
                        selectedPhoneNumber,
                        idempotencyKey = checkoutKey
                    )

                    // getString throws if a field is missing. That lands in the catch below and is
                    // shown as a card failure.
                    paymentIntentClientSecret = checkoutData.getString("paymentIntent")
                    paymentProvider = "stripe"
                    paymentId = checkoutData.getString("payment_intent_id")
                    // A customer is attached to the sheet only when the response includes
                    // customerConfig with both id and ephemeralKey.
                    customerConfig = checkoutData.optJSONObject("customerConfig")?.let { customerJson ->
                        PaymentSheet.CustomerConfiguration(
                            customerJson.getString("id"),
                            customerJson.getString("ephemeralKey")
                        )
                    }

                    // checkoutInFlight stays true while the sheet is open and is cleared by
                    // onPaymentSheetResult.
                    presentPaymentSheet()

                } catch (e: Exception) {
                    // Frees the guard so the user can retry the card or switch to PayPal.
                    checkoutInFlight = false
                    // Card is only the primary, not a single point of failure:
                    // surface a clear path to the PayPal backup instead of a bare error.
                    paymentStatusView?.text =
                        "Card checkout failed: ${MfahPstnRepository.userMessage(e)} You can try PayPal below."
                }
            }
        })

        // PayPal backup
        root.addView(secondaryButton("PAY WITH PAYPAL (BACKUP)") {
            // Same already-paid shortcut as the card button.
            if (paymentCompleted) {
                showStep(6)
                return@secondaryButton
            }
            // All PayPal work, including the in-flight guard, happens in startPayPalCheckout.
            startPayPalCheckout()
        })
    }

    private fun startPayPalCheckout() {
        // Shares the guard with the card path, so a PayPal tap during an open Stripe checkout does
        // nothing.
        if (checkoutInFlight) return
        checkoutInFlight = true
        lifecycleScope.launch {
            try {
                // The response supplies client_id, environment and order_id, and a missing
                // required field throws into the catch below.
                val order = MfahPstnRepository.createPaypalOrder(
                    selectedPlanId, selectedPhoneNumber, checkoutKey
                )

                // Only the exact value "live" selects LIVE. Any other value, or a missing one
                // (optString returns ""), selects SANDBOX.
                val coreConfig = CoreConfig(
                    order.getString("client_id"),
                    if (order.optString("environment") == "live") Environment.LIVE else Environment.SANDBOX
                )
                // A fresh client per attempt replaces any earlier one, so onNewIntent finishes
                // only the latest order.
                val client = PayPalWebCheckoutClient(this@MfahPstnActivationActivity, coreConfig, PAYPAL_URL_SCHEME)
                payPalClient = client
                // Set before the browser opens, so these reflect PayPal even if the user cancels.
                // paymentCompleted stays false, so activation stays blocked.
                paymentId = order.getString("order_id")
                paymentProvider = "paypal"

                val request = PayPalWebCheckoutRequest(order.getString("order_id"), PayPalWebCheckoutFundingSource.PAYPAL)
                // Success means the browser was launched, and checkoutInFlight stays true until
                // the deep link returns through onNewIntent.
                when (val result = client.start(this@MfahPstnActivationActivity, request)) {
                    is PayPalPresentAuthChallengeResult.Success -> {
                        // Needed later by finishStart to match the returning intent to this order.
                        payPalAuthState = result.authState
                    }
                    is PayPalPresentAuthChallengeResult.Failure -> {
                        checkoutInFlight = false
                        // Only the error code is logged.
                        Log.w("MfahPayPal", "start failed code=${result.error.code}")
                        paymentStatusView?.text = "PayPal could not be opened."
                    }
                }
            } catch (e: Exception) {
                checkoutInFlight = false
                paymentStatusView?.text = "PayPal checkout failed: ${MfahPstnRepository.userMessage(e)}"
            }
        }
    }

    // The PayPal browser flow returns here via the com.raltefen.paypal deep
    // link; the order is then captured through MfahPstnRepository.
    override fun onNewIntent(intent: Intent) {
        // Deep-link intents for an existing instance arrive here rather than in onCreate.
        super.onNewIntent(intent)
        // From here on, getIntent returns this deep-link intent.
        setIntent(intent)
        // Without a pending PayPal client and auth state, the intent is ignored.
        val client = payPalClient ?: return
        val authState = payPalAuthState ?: return
        // Matches the returning intent against the stored auth state to decide whether the user
        // approved, canceled or failed.
        val finishResult = client.finishStart(intent, authState)
        when (finishResult) {
            is PayPalWebCheckoutFinishStartResult.Success -> {
                // Cleared before capturing, so a repeated delivery of the same link cannot start a
                // second capture.
                payPalAuthState = null
                lifecycleScope.launch {
                    try {
                        // Captures using the order id from the result, falling back to the id
                        // stored when the order was created.
                        MfahPstnRepository.capturePaypalOrder(finishResult.orderId ?: paymentId.orEmpty())
                        paymentId = finishResult.orderId ?: paymentId
                        // Payment counts as complete only after the capture call returns without
                        // throwing.
                        paymentCompleted = true
                        checkoutInFlight = false
                        Toast.makeText(this@MfahPstnActivationActivity, "PayPal payment verified", Toast.LENGTH_SHORT).show()
                        showStep(6)
                    } catch (e: Exception) {
                        // A failed capture leaves paymentCompleted false, so activation stays
                        // blocked and the user may retry.
                        checkoutInFlight = false
                        paymentStatusView?.text = "PayPal payment could not be verified: ${MfahPstnRepository.userMessage(e)}"
                    }
                }
            }
            is PayPalWebCheckoutFinishStartResult.Canceled -> {
                // A cancel clears the pending state and frees the guard for another attempt.
                payPalAuthState = null
                checkoutInFlight = false
                paymentStatusView?.text = "PayPal checkout canceled."
            }
            is PayPalWebCheckoutFinishStartResult.Failure -> {
                payPalAuthState = null
                checkoutInFlight = false
                paymentStatusView?.text = "PayPal checkout failed."
            }
            // The intent was not a PayPal result, so the pending auth state is kept for a later
            // matching intent.
            PayPalWebCheckoutFinishStartResult.NoResult -> Unit
        }
    }

    internal fun presentPaymentSheet() {
        // customerConfig may be null here, and the sheet is then shown without a customer.
        val configuration = PaymentSheet.Configuration(
            merchantDisplayName = "MFAH Phone Center",
            customer = customerConfig
        )
        // Only called right after the checkout response set the client secret.
        paymentSheet.presentWithPaymentIntent(
            paymentIntentClientSecret!!,
            configuration
        )
    }

    // Function jo result wapas handle karega (Completed, Failed, ya Canceled)
    private fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult) {
        // Cleared for every outcome, so a canceled or failed sheet can be retried with the same
        // checkoutKey.
        checkoutInFlight = false
        when (paymentSheetResult) {
            is PaymentSheetResult.Canceled -> {
                // A cancel leaves paymentCompleted false, so the user stays on step 5.
                Toast.makeText(this, "Payment Canceled", Toast.LENGTH_SHORT).show()
            }
            is PaymentSheetResult.Failed -> {
                Toast.makeText(this, "Payment failed. Please try again.", Toast.LENGTH_LONG).show()
            }
            is PaymentSheetResult.Completed -> {
                // Together with paymentId set from the checkout response, this opens the
                // activation gate.
                paymentCompleted = true
                Toast.makeText(this, "Payment Authorized", Toast.LENGTH_SHORT).show()
                showStep(6) // Payment verified, show final Activate button
            }
        }
    }

    // --- STEP 6: ACTIVATION ---
    private fun buildActivationStep() {
        // Step 6 shows the final summary and the button that submits the application.
        root.addView(tv("FINAL CONFIRMATION", 18f, Color.WHITE, bold = true))
        root.addView(tv("By clicking ACTIVATE, you authorize the purchase of your MFAH Phone line. This action is final.", 14f, Color.LTGRAY, top = dp(8)))

        // A port-in shows the number being transferred, and any other order shows the new number
        // and the plan id.
        val summary = if (selectedPlanId == "port_in") {
            "Account: ${FirebaseAuth.getInstance().currentUser?.displayName}\nPorting: $selectedPhoneNumber\nAction: TRANSFER REQUEST"
        } else {
            "Account: ${FirebaseAuth.getInstance().currentUser?.displayName}\nNumber: $selectedPhoneNumber\nPlan: $selectedPlanId"
        }

        // The card background sets the summary apart from the surrounding text.
        root.addView(tv(summary, 16f, Color.WHITE, top = dp(24)).apply {
            background = cardBg(); setPadding(dp(16), dp(16), dp(16), dp(16))
        })

        root.addView(premiumButton("ACTIVATE MY MFAH PHONE LINE") {
            // Hard gate: activation only after a completed payment with a known payment id.
            val pid = paymentId
            // pid is a local copy, so after this null-or-empty check it smart-casts to a non-null
            // String for submitApplication.
            if (!paymentCompleted || pid.isNullOrEmpty()) {
                Toast.makeText(this, "Complete secure checkout before activating.", Toast.LENGTH_LONG).show()
                return@premiumButton
            }
            // Ignores repeated taps while a submission is pending.
            if (activationInFlight) return@premiumButton
            activationInFlight = true
            lifecycleScope.launch {
                try {
                    // portingData is sent only for port-in orders and null otherwise, along with
                    // the provider that took the payment.
                    MfahPstnRepository.submitApplication(
                        selectedPlanId, selectedPhoneNumber, addressMap, pid,
                        portingData = if (selectedPlanId == "port_in") portingData else null,
                        paymentProvider = paymentProvider
                    )
                    Toast.makeText(
                        this@MfahPstnActivationActivity,
                        "Payment verified. Activation is in validation mode: no number was purchased.",
                        Toast.LENGTH_LONG
                    ).show()
                    // Closes the wizard on success. activationInFlight is not reset because the
                    // activity ends.
                    finish()
                } catch (e: Exception) {
                    // Frees the button so activation can be retried. Payment state is kept, so no
                    // new checkout is needed.
                    activationInFlight = false
                    Toast.makeText(this@MfahPstnActivationActivity, "Activation failed: ${MfahPstnRepository.userMessage(e)}", Toast.LENGTH_LONG).show()
                }
            }
        })
        // Closes the wizard at once, whatever payment state is held.
        root.addView(secondaryButton("CANCEL") { finish() })
    }

    // UI Helpers
    private fun createField(hint: String, initial: String): EditText {
        // Starts with the hint, any prefilled text, and the dark input styling.
        val et = EditText(this).apply {
            this.hint = hint; setText(initial); setHintTextColor(Color.GRAY); setTextColor(Color.WHITE)
            background = inputBg(); setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        // Adding to root here, as a side effect, means fields appear in call order even when the
        // caller discards the returned EditText.
        root.addView(et, LinearLayout.LayoutParams(MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        return et
    }

    /**
     * `top` becomes top padding rather than a margin, and bold uses the default typeface in bold.
     */
    private fun tv(t: String, size: Float, color: Int, bold: Boolean = false, top: Int = 0) = TextView(this).apply {
        text = t; textSize = size; setTextColor(color); setPadding(0, top, 0, 0)
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * A full-width, 56dp button with a 32dp top margin. Taps call onClick.
     */
    private fun premiumButton(txt: String, onClick: () -> Unit) = Button(this).apply {
        text = txt; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        background = redBg(); setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply { topMargin = dp(32) }
    }

    // Helper: lighter visual weight than the primary button, used for LOCAL/TOLL-FREE and numbers found.
    internal fun secondaryButton(txt: String, onClick: () -> Unit) = Button(this).apply {
        // Lighter than premiumButton: the dark background, 54dp height and 12dp margin are
        // defaults that callers may replace, as the number step does.
        text = txt; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        background = darkBg(); setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(12) }
    }

    /**
     * Converts dp to pixels, truncating toward zero. For example, density 2.75 gives dp(24) = 66,
     * and density 0.75 gives dp(1) = 0.
     */
    internal fun dp(px: Int) = (px * resources.displayMetrics.density).toInt()

    // MFAH premium UI styles
    private fun redBg() = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.rgb(200, 0, 0), Color.rgb(120, 0, 0))).apply { cornerRadius = dp(12).toFloat() }
    /**
     * Each call returns a new drawable, so views never share one GradientDrawable's mutable state.
     */
    private fun darkBg() = GradientDrawable().apply { setColor(Color.rgb(30, 30, 35)); cornerRadius = dp(12).toFloat(); setStroke(dp(1), Color.rgb(70, 70, 70)) }
    private fun cardBg() = GradientDrawable().apply { setColor(Color.argb(200, 20, 20, 25)); cornerRadius = dp(20).toFloat(); setStroke(dp(1), Color.rgb(60, 0, 0)) }
    private fun inputBg() = GradientDrawable().apply { setColor(Color.rgb(10, 10, 15)); cornerRadius = dp(12).toFloat(); setStroke(dp(1), Color.rgb(100, 0, 0)) }
}
