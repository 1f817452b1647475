package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Premium conference organizer application: 1. the organizer's details, 2. the policy review draft,
 * 3. the on-device host rehearsal desk. Submitting stores the application for review at
 * conference_applications/{uid}; it grants no paid access and sells no tickets.
 */
class MfahConferenceApplicationActivity : AppCompatActivity() {

    private lateinit var column: LinearLayout
    private lateinit var status: TextView
    private val fields = linkedMapOf<String, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            Toast.makeText(this, "Please sign in to apply", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val root = ScrollView(this).apply { setBackgroundColor(Color.rgb(10, 10, 14)) }
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(20), dp(18), dp(42)) }
        root.addView(column)
        setContentView(root)

        heading("MFAH PREMIUM CONFERENCE APPLICATION")
        status = text("STATUS: Not submitted. Ticket sales and payouts are not live.")

        heading("1. Organizer details")
        listOf(
            "legalName" to "Legal name", "primaryContact" to "Primary contact (name and email)", "businessContact" to "Business phone / address",
            "location" to "Event location", "eventDate" to "Event date", "advertisedServices" to "Advertised services", "ticketDescription" to "Ticket description"
        ).forEach { (key, hintText) ->
            fields[key] = EditText(this).apply { hint = hintText; setHintTextColor(Color.GRAY); setTextColor(Color.WHITE); background = darkBg(); setPadding(dp(12), dp(12), dp(12), dp(12)) }
                .also { column.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }) }
        }
        val format = Spinner(this).apply { adapter = ArrayAdapter(this@MfahConferenceApplicationActivity, android.R.layout.simple_spinner_item, arrayOf("In person", "Virtual", "Hybrid")) }
        column.addView(format, LinearLayout.LayoutParams(-1, dp(52)))

        heading("2. Policy review draft")
        text(MfahConferencePolicyDraft.TEXT)
        val accept = CheckBox(this).apply { text = "I have read the review draft ${MfahConferencePolicyDraft.VERSION}"; setTextColor(Color.WHITE) }
        column.addView(accept)
        button("SUBMIT ORGANIZER APPLICATION") {
            val values = fields.mapValues { it.value.text.toString().trim() }
            when {
                values.values.any { it.isEmpty() } -> toast("Complete every organizer field")
                !accept.isChecked -> toast("Read the policy review draft first")
                else -> FirebaseFirestore.getInstance().collection("conference_applications").document(user.uid)
                    .set(values + mapOf("uid" to user.uid, "eventFormat" to format.selectedItem.toString(), "policyVersion" to MfahConferencePolicyDraft.VERSION, "status" to "submitted", "submittedAt" to System.currentTimeMillis()))
                    .addOnSuccessListener { status.text = "STATUS: Submitted for review. Ticket sales and payouts are not live." }
                    .addOnFailureListener { toast("Application failed: ${it.message}") }
            }
        }

        heading("3. Host rehearsal")
        button("OPEN CONFERENCE CONTROL DESK") { startActivity(Intent(this, MfahConferenceControlDeskActivity::class.java)) }

        FirebaseFirestore.getInstance().collection("conference_applications").document(user.uid).get().addOnSuccessListener { doc ->
            if (doc.exists()) status.text = "STATUS: ${doc.getString("status")?.uppercase()} (review pending). Ticket sales and payouts are not live."
        }
    }

    private fun heading(value: String) { column.addView(TextView(this).apply { text = value; textSize = 20f; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD); setPadding(0, dp(22), 0, dp(8)) }) }
    private fun text(value: String): TextView = TextView(this).apply { text = value; textSize = 14f; setTextColor(Color.LTGRAY); setPadding(0, dp(5), 0, dp(10)); column.addView(this) }
    private fun button(value: String, action: () -> Unit) { column.addView(Button(this).apply { text = value; textSize = 12f; setTextColor(Color.WHITE); background = GradientDrawable().apply { setColor(Color.rgb(151, 0, 0)); cornerRadius = dp(10).toFloat() }; setOnClickListener { action() } }, LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(10) }) }
    private fun darkBg() = GradientDrawable().apply { setColor(Color.rgb(28, 28, 34)); cornerRadius = dp(10).toFloat(); setStroke(dp(1), Color.rgb(95, 62, 62)) }
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
