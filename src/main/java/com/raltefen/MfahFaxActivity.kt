/*
 * Builds a fax screen entirely in code: a header, a button that opens a send dialog, and an inbox
 * area. The dialog collects a phone number and a document. The document comes from a system file
 * picker, whose result arrives in onActivityResult and is stored in selectedFileUri. On SEND,
 * sendFax uploads that file to Firebase Storage under the signed-in user's uid, resolves its
 * download URL and passes the number and URL to MfahPstnRepository, reporting the outcome by
 * toast.
 */
package com.raltefen

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage

import java.util.UUID

import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MfahFaxActivity : AppCompatActivity() {
    private lateinit var root: LinearLayout
    private lateinit var inboxList: LinearLayout
    /**
     * Kept for the activity's lifetime and not cleared after a send, so the SEND check in a later
     * dialog still passes with a file picked earlier.
     */
    private var selectedFileUri: Uri? = null
    /**
     * Request code that onActivityResult matches to tell the picker's result apart from any other
     * result.
     */
    private val pickFileCode = 888
    /**
     * Points at the status label of the most recently opened dialog, so onActivityResult updates
     * only that one.
     */
    private var statusView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }
        
        // isFillViewport stretches root to at least the screen height when its content is shorter.
        val scroll = ScrollView(this).apply { isFillViewport = true }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(40), dp(20), dp(40))
        }
        scroll.addView(root)

        root.addView(TextView(this).apply {
            text = "MFAH EFAX CENTER"
            textSize = 28f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        })

        root.addView(TextView(this).apply {
            text = "Secure Business Document Transmission"
            textSize = 14f
            setTextColor(Color.GRAY)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(32))
        })

        // A width of -1 is MATCH_PARENT, so the button spans the row at 54dp tall with a 24dp gap
        // below.
        root.addView(Button(this).apply {
            text = "SEND NEW FAX"
            setTextColor(Color.WHITE)
            background = redBg()
            setOnClickListener { showSendFaxDialog() }
        }, LinearLayout.LayoutParams(-1, dp(54)).apply { setMargins(0, 0, 0, dp(24)) })

        root.addView(TextView(this).apply {
            text = "FAX INBOX"
            setTextColor(Color.WHITE)
            textSize = 16f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(0, 0, 0, dp(8))
        })

        inboxList = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        root.addView(inboxList)

        container.addView(scroll)
        setContentView(container)
        
        // The inbox is filled once at creation, and no other code here calls refreshInbox.
        refreshInbox()
    }

    private fun refreshInbox() {
        // Clears earlier rows so repeated calls don't stack loading or empty-state messages.
        inboxList.removeAllViews()
        val loading = TextView(this).apply {
            text = "Loading faxes..."
            setTextColor(Color.GRAY)
        }
        inboxList.addView(loading)

        // lifecycleScope runs on the main thread, so views can be changed directly, and the
        // coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                // Replace the loading text with the empty-inbox state.
                inboxList.removeView(loading)
                inboxList.addView(TextView(this@MfahFaxActivity).apply {
                    text = "No faxes received yet."
                    setTextColor(Color.DKGRAY)
                    gravity = Gravity.CENTER
                    setPadding(0, dp(40), 0, dp(40))
                })
            } catch (e: Exception) {
                // On failure the loading label stays in place and shows the error text instead.
                loading.text = "Error loading faxes"
            }
        }
    }

    private fun showSendFaxDialog() {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }

        val toInput = EditText(this).apply {
            hint = "Recipient Fax Number"
            inputType = InputType.TYPE_CLASS_PHONE
        }
        container.addView(toInput)

        val pickBtn = Button(this).apply {
            text = "SELECT PDF OR IMAGE"
            setOnClickListener {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    // A wildcard type combined with EXTRA_MIME_TYPES limits the picker to PDFs and
                    // images.
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "image/*"))
                }
                startActivityForResult(intent, pickFileCode)
            }
        }
        container.addView(pickBtn)

        val status = TextView(this).apply {
            text = "No file selected"
            textSize = 12f
        }
        container.addView(status)
        statusView = status

        AlertDialog.Builder(this)
            .setTitle("Send Fax")
            .setView(container)
            .setPositiveButton("SEND") { _, _ ->
                val to = toInput.text.toString()
                // Requires both a non-empty number and a picked file; if either is missing, the
                // user sees a toast and nothing is sent.
                if (to.isNotEmpty() && selectedFileUri != null) {
                    sendFax(to, selectedFileUri!!)
                } else {
                    Toast.makeText(this, "Number and file required", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    private fun sendFax(destination: String, fileUri: Uri) {
        Toast.makeText(this, "Uploading and sending fax...", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            try {
                val user = FirebaseAuth.getInstance().currentUser
                // A random UUID name gives each upload its own object, so sending the same file
                // twice does not overwrite the first copy.
                val ref = FirebaseStorage.getInstance().reference
                    .child("faxes/${user?.uid}/${UUID.randomUUID()}")
                
                // The upload must finish before downloadUrl is requested, because the URL lookup
                // needs the stored object.
                ref.putFile(fileUri).await()
                val downloadUrl = ref.downloadUrl.await().toString()
                MfahPstnRepository.sendFax(destination, downloadUrl)

                Toast.makeText(this@MfahFaxActivity, "Fax queued successfully", Toast.LENGTH_LONG).show()
                
            } catch (e: Exception) {
                // Any exception from the upload, the URL lookup or the repository call ends up
                // here, and MfahPstnRepository.userMessage supplies the shown text.
                Toast.makeText(this@MfahFaxActivity, "Fax failed: ${MfahPstnRepository.userMessage(e)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or unrelated results are ignored, leaving any earlier selection unchanged.
        if (requestCode == pickFileCode && resultCode == RESULT_OK) {
            selectedFileUri = data?.data
            statusView?.text = "File selected"
            Toast.makeText(this, "File selected", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Converts dp to pixels and truncates the result: at a density of 2.625, dp(20) gives 52.5,
     * which becomes 52.
     */
    private fun dp(px: Int) = (px * resources.displayMetrics.density).toInt()
    private fun redBg() = GradientDrawable().apply {
        setColor(Color.rgb(180, 0, 0))
        // An 8dp radius gives the red button its rounded corners.
        cornerRadius = dp(8).toFloat()
    }
}
