/*
 * Shows and posts comments for one reel, building the whole screen in code on a black vertical
 * layout. onCreate checks the reel id from the intent, wires the post button and starts a first
 * load. refresh fetches up to 100 comments, newest first, and rebuilds the list. Posting writes
 * the comment and increments the reel's commentsCount in one batch, then refreshes only if the
 * commit succeeds. Both paths share the status label for headings and error messages.
 */
package com.raltefen

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.launch

class ReelCommentsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank id, or one containing a slash, ends the activity before any view is
        // built; a slash would make the Firestore path built from the id point at a different
        // document.
        val reelId = intent.getStringExtra("REEL_ID")
            ?.takeIf { it.isNotBlank() && !it.contains('/') } ?: return finish()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 48, 24, 24)
            setBackgroundColor(Color.BLACK)
        }
        val status = TextView(this).apply { setTextColor(Color.WHITE); text = "Comments" }
        root.addView(status)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply { addView(list) }
        // Zero height with weight 1 lets the scroll area take all space left after the status,
        // input and buttons.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val input = EditText(this).apply {
            hint = "Write a comment"; setTextColor(Color.WHITE); setHintTextColor(Color.LTGRAY)
            maxLines = 4
        }
        root.addView(input)
        val post = Button(this).apply { text = "Post comment" }
        root.addView(post)
        val back = Button(this).apply { text = "Back"; setOnClickListener { finish() } }
        root.addView(back)
        setContentView(root)
        val db = FirebaseFirestore.getInstance()
        val comments = db.collection("reels").document(reelId).collection("comments")

        post.setOnClickListener {
            val user = FirebaseAuth.getInstance().currentUser
            val text = input.text.toString().trim()
            // Sign-in is checked before the text, so a signed-out user sees only the sign-in
            // message.
            if (user == null) { status.text = "Sign in to comment."; return@setOnClickListener }
            // Length is counted after trimming, so input of only spaces is rejected as empty.
            if (text.isEmpty() || text.length > 2_000) {
                status.text = "Enter a comment of 1–2,000 characters."
                return@setOnClickListener
            }
            // Stays disabled until the finally block runs, so repeated taps while a commit is
            // pending cannot post the same comment twice.
            post.isEnabled = false
            lifecycleScope.launch {
                try {
                    // The batch commits the new comment and the counter increment together, or
                    // neither.
                    val batch = db.batch()
                    val ref = comments.document()
                    batch.set(ref, mapOf(
                        "userId" to user.uid, "reelId" to reelId,
                        "displayName" to (user.displayName ?: "MFAH member"), "text" to text,
                        "createdAt" to FieldValue.serverTimestamp()))
                    // The update fails if the reel document does not exist, which fails the whole
                    // batch, so no comment is written either.
                    batch.update(db.collection("reels").document(reelId), "commentsCount", FieldValue.increment(1L))
                    CreatorStudioRepository.await(batch.commit())
                    // The input is cleared only after a successful commit, so on failure the typed
                    // text stays for another try.
                    input.text.clear(); refresh(comments, list, status)
                } catch (e: Exception) {
                    status.text = "Comment was not posted: ${e.message}"
                } finally {
                    post.isEnabled = true
                }
            }
        }
        refresh(comments, list, status)
    }

    /**
     * Each call launches its own load; overlapping loads each clear and refill the list, so the
     * last one to finish decides what is shown.
     */
    private fun refresh(comments: CollectionReference, list: LinearLayout, status: TextView) {
        lifecycleScope.launch {
            try {
                val items = CreatorStudioRepository.await(
                    comments.orderBy("createdAt", Query.Direction.DESCENDING).limit(100).get())
                // Old rows are removed only after the query succeeds, so a failed load keeps the
                // previous list on screen.
                list.removeAllViews()
                status.text = if (items.isEmpty) "No comments yet." else "Latest comments"
                items.documents.forEach { doc ->
                    val who = doc.getString("displayName") ?: "MFAH member"
                    // Reads the "message" field when "text" is absent, and shows an empty body
                    // when both are.
                    val body = doc.getString("text") ?: doc.getString("message") ?: ""
                    list.addView(TextView(this@ReelCommentsActivity).apply {
                        text = "$who\n$body"; setTextColor(Color.WHITE); setPadding(0, 16, 0, 16)
                    })
                }
            } catch (e: Exception) {
                status.text = "Comments unavailable: ${e.message}"
            }
        }
    }
}
