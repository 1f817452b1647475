/*
 * Builds, in code, a screen where a signed-in user writes a title, text and link, can attach one
 * photo or video, and posts the result as a message document. The message goes to a chosen room,
 * or to a direct conversation when the launching intent carries a friendId extra. onCreate lays
 * out the views and wires the buttons. The room dialog and the document picker fill selectedRoomId
 * and selectedUri, which shareToRoom reads when the user shares. shareToRoom checks the input,
 * then either uploads the file through uploadMedia first or goes straight to saveToFirestore, so
 * saveToFirestore does the write and receives the download URL or null.
 */
package com.raltefen

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

class SharedMediaActivity : AppCompatActivity() {
    private val storage = FirebaseStorage.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Filled by onActivityResult from the picked document. A non-null value makes shareToRoom
     * upload before writing, and a later pick replaces it.
     */
    private var selectedUri: Uri? = null
    /**
     * Id of the room document a room-bound message is written under. onCreate fills it from the
     * roomId extra, and the room dialog overwrites it.
     */
    private var selectedRoomId: String? = null

    private lateinit var titleInput: EditText
    private lateinit var bodyInput: EditText
    private lateinit var linkInput: EditText
    private lateinit var mediaStatus: TextView
    private lateinit var destination: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)

        val wallpaper = ImageView(this)
        wallpaper.setImageResource(R.drawable.mfah_logo)
        wallpaper.scaleType = ImageView.ScaleType.CENTER_CROP
        // At alpha 0.09 the logo shows faintly behind the form; -1 in the layout params is
        // MATCH_PARENT, so each layer fills the frame.
        wallpaper.alpha = 0.09f
        frame.addView(wallpaper, FrameLayout.LayoutParams(-1, -1))

        val dim = View(this)
        // A black overlay at alpha 215 of 255, about 84% opaque, darkens the wallpaper further
        // beneath the scrolling form.
        dim.setBackgroundColor(Color.argb(215, 0, 0, 0))
        frame.addView(dim, FrameLayout.LayoutParams(-1, -1))

        val scroll = ScrollView(this)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(30, 45, 30, 80)

        addTitle(root)

        titleInput = input("Title / Artist / Album / News headline")
        root.addView(titleInput, inputParams())

        bodyInput = input("Write something...")
        bodyInput.minLines = 4
        root.addView(bodyInput, inputParams())

        linkInput = input("Paste music link, video link, article link, or album link")
        root.addView(linkInput, inputParams())

        val addPhoto = premiumButton("Add Photo")
        addPhoto.setOnClickListener { pickMedia("image/*") }
        root.addView(addPhoto, buttonParams())

        val addVideo = darkButton("Add Video")
        addVideo.setOnClickListener { pickMedia("video/*") }
        root.addView(addVideo, buttonParams())

        mediaStatus = TextView(this)
        mediaStatus.text = "No media selected"
        mediaStatus.textSize = 15f
        mediaStatus.setTextColor(Color.LTGRAY)
        mediaStatus.setPadding(0, 20, 0, 20)
        root.addView(mediaStatus)

        // With this extra the caller can skip the dialog, since shareToRoom only checks that an id
        // is present; the button label stays CHOOSE ROOM until a room is picked from the dialog.
        selectedRoomId = intent.getStringExtra("roomId")

        destination = premiumButton(
            if (intent.hasExtra("friendId")) {
                "Private message to selected friend"
            } else {
                "CHOOSE ROOM"
            }
        )

        destination.setOnClickListener {
            // In private mode the destination is fixed by the friendId extra, so a tap does
            // nothing.
            if (intent.hasExtra("friendId")) return@setOnClickListener

            // Every tap queries the whole rooms collection again, so the list shows the rooms that
            // exist at that moment.
            db.collection("rooms").get()
                .addOnSuccessListener { result ->
                    val rooms = result.documents
                    // With no rooms there is nothing to choose, and selectedRoomId keeps whatever
                    // value it already had.
                    if (rooms.isEmpty()) {
                        Toast.makeText(this, "No rooms available. Create a listening room first.", Toast.LENGTH_LONG).show()
                        return@addOnSuccessListener
                    }

                    // Dialog labels fall back from title to roomName (as rooms are written) to the document id.
                    val names = rooms.map { doc ->
                        doc.getString("title") ?: doc.getString("roomName") ?: doc.id
                    }

                    // The index which points into rooms and names alike, because names was mapped
                    // from rooms in the same order.
                    AlertDialog.Builder(this)
                        .setTitle("Choose destination room")
                        .setItems(names.toTypedArray()) { _, which ->
                            selectedRoomId = rooms[which].id
                            destination.text = names[which]
                        }
                        .setNegativeButton("CANCEL", null)
                        .show()
                }
                .addOnFailureListener { error ->
                    Toast.makeText(this, "Room query failed: ${error.message}", Toast.LENGTH_LONG).show()
                }
        }
        root.addView(destination, buttonParams())

        val sendBtn = premiumButton("SHARE TO SELECTED DESTINATION")
        sendBtn.setOnClickListener { shareToRoom() }
        root.addView(sendBtn, buttonParams())

        // Uses the horizontal style; shareToRoom switches it to indeterminate, so it shows
        // activity rather than upload percent.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.visibility = View.GONE
        root.addView(progressBar, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 20, 0, 0) })

        scroll.addView(root)
        frame.addView(scroll)
        setContentView(frame)
    }

    private fun addTitle(root: LinearLayout) {
        val title = TextView(this)
        title.text = "MFAH SHARED MEDIA"
        title.textSize = 32f
        title.setTextColor(Color.WHITE)
        title.typeface = Typeface.DEFAULT_BOLD
        title.gravity = Gravity.CENTER
        root.addView(title)

        val subtitle = TextView(this)
        subtitle.text = "Share music, videos, albums, links, stories, and creator content."
        subtitle.textSize = 16f
        subtitle.setTextColor(Color.LTGRAY)
        subtitle.gravity = Gravity.CENTER
        subtitle.setPadding(0, 10, 0, 30)
        root.addView(subtitle)
    }

    private fun input(hintText: String): EditText {
        val editText = EditText(this)
        editText.hint = hintText
        editText.setHintTextColor(Color.GRAY)
        editText.setTextColor(Color.WHITE)
        editText.textSize = 17f
        editText.setPadding(22, 16, 22, 16)
        editText.background = inputBg()
        return editText
    }

    private fun pickMedia(type: String) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = type
        // 500 is the request code that onActivityResult matches, and the MIME type limits the
        // picker to images or to videos.
        startActivityForResult(intent, 500)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or another request code leaves the earlier selection and status text as
        // they were.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            selectedUri = data?.data
            mediaStatus.text = "Media selected"
        }
    }

    private fun shareToRoom() {
        val title = titleInput.text.toString().trim()
        val body = bodyInput.text.toString().trim()
        val link = linkInput.text.toString().trim()

        // Any one of the four is enough; a field holding only spaces counts as empty after trim.
        if (title.isEmpty() && body.isEmpty() && link.isEmpty() && selectedUri == null) {
            Toast.makeText(this, "Add a title, message, link, photo, or video", Toast.LENGTH_SHORT).show()
            return
        }

        // The sign-in check runs before the progress bar is shown, so an early return leaves
        // nothing to hide.
        if (auth.currentUser == null) {
            Toast.makeText(this, "Sign in to share media", Toast.LENGTH_LONG).show()
            return
        }
        val hasPrivateRecipient = intent.hasExtra("friendId")
        // A room id is required only when no friend is targeted; for a direct message,
        // saveToFirestore resolves the conversation id instead.
        if (!hasPrivateRecipient && selectedRoomId.isNullOrBlank()) {
            Toast.makeText(this, "Choose a destination room", Toast.LENGTH_LONG).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true

        // A selected file must be stored first, because the message records its download URL
        // rather than the local Uri.
        if (selectedUri != null) {
            uploadMedia(title, body, link)
        } else {
            saveToFirestore(title, body, link, null)
        }
    }

    private fun uploadMedia(title: String, body: String, link: String) {
        // A random UUID under shared/ gives each upload its own object path, so repeated shares
        // don't reuse a path.
        val fileName = "shared/${UUID.randomUUID()}"
        val ref = storage.getReference(fileName)

        selectedUri?.let { uri ->
        ref.putFile(uri)
            .addOnSuccessListener {
                // The download URL is requested only after putFile succeeds. Either failure hides
                // the progress bar here, because saveToFirestore, whose finally block would hide
                // it, is never reached.
                ref.downloadUrl
                    .addOnSuccessListener { downloadUrl -> saveToFirestore(title, body, link, downloadUrl.toString()) }
                    .addOnFailureListener { error ->
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, "Download URL failed: ${error.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .addOnFailureListener { error ->
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Upload failed: ${error.message}", Toast.LENGTH_LONG).show()
            }
            }
    }

    private fun saveToFirestore(title: String, body: String, link: String, mediaUrl: String?) {
        // lifecycleScope cancels this coroutine if the activity is destroyed, and the code after
        // await runs back on the main thread, where the toast and views may be touched.
        lifecycleScope.launch {
            try {
                val user = auth.currentUser ?: throw IllegalStateException("Sign in to share media")
                val recipient = intent.getStringExtra("friendId")
                val direct = !recipient.isNullOrBlank()
                // For a direct message, the conversation id comes from
                // DirectConversationRepository.open, given the friend id and whether the build is
                // debuggable; otherwise the selected room id is used.
                val conversationId = if (direct) {
                    DirectConversationRepository().open(recipient!!, isDebuggableBuild())
                } else selectedRoomId ?: throw IllegalStateException("Choose a room")
                // Blank parts are dropped before joining, so title "A" with empty body gives "A",
                // while title "A" with body "B" gives "A\nB".
                val text = listOf(title, body).filter { it.isNotBlank() }.joinToString("\n")
                // The message lands in conversations/{id}/messages or rooms/{id}/messages.
                // mediaUri holds an empty string when nothing was uploaded, and createdAt uses the
                // device clock in milliseconds.
                db.collection(if (direct) "conversations" else "rooms")
                    .document(conversationId)
                    .collection("messages")
                    .add(
                        mapOf(
                            "title" to title,
                            "message" to text,
                            "link" to link,
                            "mediaUri" to (mediaUrl ?: ""),
                            "senderId" to user.uid,
                            "senderName" to (user.displayName ?: ""),
                            "createdAt" to System.currentTimeMillis(),
                            "deleted" to false
                        )
                    )
                    .await()
                Toast.makeText(this@SharedMediaActivity, "Shared to selected destination", Toast.LENGTH_LONG).show()
                // The activity closes only after the write is confirmed; on failure it stays open
                // so the user can retry with the same input.
                finish()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a share failure; the finally
                // block still runs.
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@SharedMediaActivity, "Share failed: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs after success, failure and cancellation alike, so the bar never stays
                // visible once the write ends.
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Shared by every red button. isAllCaps is off so labels keep the case they were given, and
     * the gradient comes from redBg.
     */
    private fun premiumButton(textValue: String): Button {
        val button = Button(this)
        button.text = textValue
        button.textSize = 16f
        button.setTextColor(Color.WHITE)
        button.typeface = Typeface.DEFAULT_BOLD
        button.isAllCaps = false
        button.gravity = Gravity.CENTER
        button.includeFontPadding = false
        button.background = redBg()
        return button
    }

    /**
     * Reuses the premium text styling and swaps only the background, so the two button kinds
     * differ only in color.
     */
    private fun darkButton(textValue: String): Button {
        val button = premiumButton(textValue)
        button.background = darkBg()
        return button
    }

    private fun inputParams(): LinearLayout.LayoutParams {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so inputs span the width, grow with their
        // text and keep an 18 px gap below.
        return LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, 18) }
    }

    private fun buttonParams(): LinearLayout.LayoutParams {
        // Buttons get a fixed 120 px height and a 12 px top margin, whatever the label length.
        return LinearLayout.LayoutParams(-1, 120).apply { setMargins(0, 12, 0, 0) }
    }

    private fun inputBg(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(Color.argb(235, 22, 22, 28))
        drawable.cornerRadius = 24f
        // A thin dark red border around a near-black fill at alpha 235 ties the input fields to
        // the red buttons.
        drawable.setStroke(2, Color.rgb(85, 0, 0))
        return drawable
    }

    private fun redBg(): GradientDrawable {
        // Runs left to right from pure red to a darker red, giving each premium button its
        // gradient.
        val drawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.rgb(255, 0, 0), Color.rgb(150, 0, 0))
        )
        drawable.cornerRadius = 24f
        drawable.setStroke(2, Color.rgb(255, 80, 80))
        return drawable
    }

    private fun darkBg(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(Color.rgb(28, 28, 34))
        drawable.cornerRadius = 24f
        // Gives the dark button a gray border and a near-black fill instead of the red gradient.
        drawable.setStroke(2, Color.rgb(90, 90, 100))
        return drawable
    }
    /**
     * Named infix calls like and bind tighter than !=, so this reads (flags and FLAG_DEBUGGABLE)
     * != 0, which is true only when that bit is set.
     */
    private fun isDebuggableBuild(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
