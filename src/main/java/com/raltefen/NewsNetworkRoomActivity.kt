/*
 * Builds a single scrolling screen in code that shows a Firestore news feed above a room chat, and
 * lets the user post chat messages. onCreate builds the view tree first, so the lateinit layouts
 * and the input exist before two snapshot listeners start. Each listener rebuilds its own
 * container from scratch on every snapshot. Posting writes into the same messages collection the
 * chat listener watches, so a new comment appears through that listener rather than by adding a
 * view directly. Both listener registrations are kept in fields and removed in onDestroy.
 */
package com.raltefen

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

class NewsNetworkRoomActivity : AppCompatActivity() {

    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth

    private lateinit var commentsLayout: LinearLayout
    private lateinit var newsFeedLayout: LinearLayout
    private lateinit var chatInput: EditText
    private lateinit var scroll: ScrollView

    /**
     * These stay null until the listeners in onCreate start, so the safe calls in onDestroy cover
     * an activity destroyed before that point.
     */
    private var commentsRegistration: ListenerRegistration? = null
    private var newsFeedRegistration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        // This must run before the listeners, because their callbacks write into commentsLayout,
        // newsFeedLayout and scroll, which are only assigned here.
        buildScreen()
        listenForComments()
        listenForNewsFeed()
    }

    override fun onDestroy() {
        // Removing the registrations stops Firestore from calling back into views of a destroyed
        // activity; nulling them makes a repeated removal a no-op.
        commentsRegistration?.remove()
        commentsRegistration = null
        newsFeedRegistration?.remove()
        newsFeedRegistration = null
        super.onDestroy()
    }

    private fun buildScreen() {
        // The frame stacks its children in the order they are added: logo at the bottom, dark
        // overlay over it, and the scrolling content on top.
        val frame = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        val bgLogo = ImageView(this).apply {
            setImageResource(R.drawable.mfah_logo)
            scaleType = ImageView.ScaleType.CENTER_CROP
            alpha = 0.08f
        }

        frame.addView(
            bgLogo,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        val overlay = FrameLayout(this).apply {
            // An alpha of 190 out of 255 is about 75% black, which dims the already faint logo
            // further.
            setBackgroundColor(Color.argb(190, 0, 0, 0))
        }

        frame.addView(
            overlay,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        scroll = ScrollView(this).apply {
            // fillViewport lets root stretch to the full screen height when there is little
            // content.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            setBackgroundColor(Color.TRANSPARENT)
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(28), dp(24), dp(80))
        }

        scroll.addView(
            root,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )

        frame.addView(
            scroll,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        // The content view is set before the remaining children are added; they still show,
        // because root is already part of the attached tree.
        setContentView(frame)

        root.addView(TextView(this).apply {
            text = "MFAH NEWS NETWORK"
            textSize = 30f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })

        root.addView(TextView(this).apply {
            text = "Global Headlines • Live Radio • Market Signals"
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Color.LTGRAY)
            setPadding(0, dp(6), 0, dp(24))
        })

        addHeader(root, "LIVE NEWS FEED")

        newsFeedLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        root.addView(newsFeedLayout)

        addHeader(root, "LIVE ROOM CHAT")

        // sendComment reads this field, and a successful write clears it.
        chatInput = EditText(this).apply {
            hint = "Send a live comment..."
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            textSize = 17f
            setPadding(dp(16), dp(16), dp(16), dp(16))
            background = GradientDrawable().apply {
                setColor(Color.rgb(28, 28, 32))
                cornerRadius = dp(10).toFloat()
            }
        }

        root.addView(
            chatInput,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, dp(8), 0, dp(14))
            }
        )

        val postButton = Button(this).apply {
            text = "POST COMMENT"
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                setColor(Color.RED)
                cornerRadius = dp(18).toFloat()
            }

            setOnClickListener {
                sendComment()
            }
        }

        root.addView(
            postButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(62)
            ).apply {
                setMargins(0, 0, 0, dp(24))
            }
        )

        commentsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The large bottom padding leaves space below the last bubble.
            setPadding(0, dp(12), 0, dp(120))
        }

        root.addView(
            commentsLayout,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                commentsLayout.layoutParams = this
            }
        )
    }

    private fun addHeader(root: LinearLayout, text: String) {
        val tv = TextView(this).apply {
            this.text = text
            textSize = 19f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.RED)
            setPadding(0, dp(10), 0, dp(14))
        }

        root.addView(tv)
    }

    private fun sendComment() {
        // Trimming means input made only of whitespace is ignored, the same as empty input.
        val text = chatInput.text.toString().trim()

        if (text.isEmpty()) return

        // When nobody is signed in, or the user has no display name, this fixed fallback is stored
        // instead.
        val senderName =
            auth.currentUser?.displayName ?: "MFAH Member"

        val senderId =
            auth.currentUser?.uid ?: "guest"

        val data = hashMapOf(
            "message" to text,
            "senderName" to senderName,
            "senderId" to senderId,
            "createdAt" to System.currentTimeMillis(),
            "deleted" to false
        )

        // add creates a document with a generated ID. Only the success callback clears the input;
        // on failure the text stays and nothing is shown.
        db.collection("rooms")
            .document("mfah_room")
            .collection("messages")
            .add(data)
            .addOnSuccessListener {
                chatInput.text.clear()
            }
    }

    private fun listenForComments() {
        // Ascending order puts the oldest message first and the newest last, which matches the
        // scroll to the bottom after each rebuild.
        commentsRegistration = db.collection("rooms")
            .document("mfah_room")
            .collection("messages")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, error ->
                commentsLayout.removeAllViews()

                // The views were already removed above, so an error or a null snapshot leaves the
                // chat list empty until the next good snapshot.
                if (error != null || snapshot == null) return@addSnapshotListener

                for (doc in snapshot.documents) {
                    // A message with no deleted field counts as not deleted.
                    val deleted =
                        doc.getBoolean("deleted") ?: false

                    if (deleted) continue

                    val msg =
                        doc.getString("message")
                            ?.trim()
                            .orEmpty()

                    // A missing message and one that is blank after trimming are both skipped, so
                    // neither gets an empty bubble.
                    if (msg.isEmpty()) continue

                    val name =
                        doc.getString("senderName")
                            ?: "MFAH Member"

                    val senderId =
                        doc.getString("senderId")
                            ?: ""

                    // When signed out, the uid is null and never equals a String, so no bubble is
                    // drawn as the user's own. Stored guest IDs therefore never match.
                    val isMine =
                        senderId == auth.currentUser?.uid

                    addMessageBubble(name, msg, isMine)
                }

                // Posting defers the scroll until after the new bubbles are laid out, so
                // fullScroll reaches the real bottom rather than the old height.
                scroll.post {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN)
                }
            }
    }

    private fun addMessageBubble(
        name: String,
        msg: String,
        isMine: Boolean
    ) {
        // The wrapper spans the full width, and its gravity pushes the narrower bubble to the
        // right for own messages and to the left for others.
        val wrapper = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL

            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, dp(6), 0, dp(6))
                }

            gravity =
                if (isMine) Gravity.END
                else Gravity.START
        }

        val bubble = TextView(this).apply {
            text = "$name:\n$msg"
            textSize = 16f
            setTextColor(Color.WHITE)
            setPadding(dp(16), dp(14), dp(16), dp(14))

            background =
                GradientDrawable().apply {
                    if (isMine) {
                        setColor(
                            Color.rgb(180, 0, 0)
                        )
                    } else {
                        setColor(
                            Color.rgb(35, 35, 40)
                        )
                    }

                    cornerRadius = dp(18).toFloat()
                }

            // Capping the width makes long messages wrap inside the bubble instead of spanning the
            // row.
            maxWidth = dp(280)
        }

        wrapper.addView(bubble)

        commentsLayout.addView(wrapper)
    }

    private fun listenForNewsFeed() {
        // Descending updatedAt puts the newest item first. Firestore's orderBy leaves out
        // documents that have no updatedAt field.
        newsFeedRegistration = db.collection("news_live_feed")
            .orderBy(
                "updatedAt",
                Query.Direction.DESCENDING
            )
            .addSnapshotListener { snapshot, e ->
                if (e != null) return@addSnapshotListener

                newsFeedLayout.removeAllViews()

                // An empty collection, or a null snapshot, shows one placeholder line in place of
                // cards.
                if (snapshot == null || snapshot.isEmpty) {
                    newsFeedLayout.addView(
                        TextView(this).apply {
                            text = "No live news feed yet"
                            textSize = 16f
                            setTextColor(Color.GRAY)
                        }
                    )
                    return@addSnapshotListener
                }

                for (doc in snapshot.documents) {
                    val title =
                        doc.getString("title") ?: ""

                    val category =
                        doc.getString("category") ?: ""

                    val body =
                        doc.getString("body") ?: ""

                    // Only status has a non-empty default. A document with no category and no
                    // status shows the tag line as " • LIVE".
                    val status =
                        doc.getString("status") ?: "LIVE"

                    addNewsCard(
                        title,
                        category,
                        body,
                        status
                    )
                }
            }
    }

    private fun addNewsCard(
        title: String,
        category: String,
        body: String,
        status: String
    ) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL

            background =
                GradientDrawable().apply {
                    setColor(
                        Color.rgb(18, 18, 20)
                    )
                    cornerRadius =
                        dp(14).toFloat()
                }

            setPadding(
                dp(18),
                dp(18),
                dp(18),
                dp(18)
            )
        }

        card.addView(TextView(this).apply {
            text = title
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
        })

        card.addView(TextView(this).apply {
            // For example, category "Markets" with status "BREAKING" shows "Markets • BREAKING".
            text = "$category • $status"
            textSize = 12f
            setTextColor(Color.RED)
            setPadding(
                0,
                dp(6),
                0,
                dp(10)
            )
        })

        card.addView(TextView(this).apply {
            text = body
            textSize = 15f
            setTextColor(Color.LTGRAY)
        })

        newsFeedLayout.addView(
            card,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    0,
                    0,
                    0,
                    dp(14)
                )
            }
        )
    }

    /**
     * The argument is multiplied by the screen density and truncated. At density 2.625, dp(18)
     * gives 47.25, which becomes 47 pixels.
     */
    private fun dp(px: Int): Int {
        return (px * resources.displayMetrics.density).toInt()
    }
}
