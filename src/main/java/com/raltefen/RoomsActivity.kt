/*
 * Builds the rooms screen entirely in code: a black frame with a faint logo, then a scrolling
 * column with a title, four buttons that open other screens, a search box and a list of room
 * cards. The list is filled from a live Firestore listener on the "rooms" collection. Each
 * snapshot clears the list, rebuilds every card and then reapplies the current search text. Typing
 * in the search box only hides or shows the cards already built, matching against each card's tag.
 * The listener is registered in onCreate and removed in onDestroy.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.util.Locale
import kotlin.text.contains

/**
 * The room list is kept live by the snapshot listener, and the search filter is kept in step by
 * the searchQuery field.
 */
class RoomsActivity : AppCompatActivity() {

    /**
     * Assigned only after the search box is built, which is why the text watcher checks
     * isInitialized before touching it.
     */
    private lateinit var listBox: LinearLayout
    private val db = FirebaseFirestore.getInstance()
    /**
     * Held so that onDestroy can detach the Firestore listener.
     */
    private var liveListener: ListenerRegistration? = null
    /**
     * Kept so that each snapshot rebuild can hide non-matching cards again; the empty default
     * matches every tag, because contains("") is true.
     */
    private var searchQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)

        val bgLogo = ImageView(this)
        bgLogo.setImageResource(R.drawable.mfah_logo)
        bgLogo.scaleType = ImageView.ScaleType.CENTER_CROP
        // At 10% opacity the logo sits as a faint backdrop behind the scrolling content added
        // later.
        bgLogo.alpha = 0.10f
        frame.addView(
            bgLogo,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        val scroll = ScrollView(this)
        // Stretches the column to at least the screen height when there are few cards.
        scroll.isFillViewport = true

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(28.dp(), 45.dp(), 28.dp(), 60.dp())

        val title = TextView(this)
        title.text = "MFAH ROOMS"
        title.textSize = 32f
        title.setTextColor(Color.WHITE)
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        title.gravity = Gravity.CENTER
        root.addView(title)

        val sub = TextView(this)
        sub.text = "Premium music rooms • live chat • creators"
        sub.textSize = 16f
        sub.setTextColor(Color.LTGRAY)
        sub.setPadding(0, 10.dp(), 0, 30.dp())
        sub.gravity = Gravity.CENTER
        root.addView(sub)

        val welcomeStageButton = premiumButton("EXPLORE MFAH ROOMS")
        welcomeStageButton.setOnClickListener {
            startActivity(Intent(this, MfahRoomsWelcomeActivity::class.java))
        }
        root.addView(welcomeStageButton, buttonParams())

        val createLiveRoomButton = premiumButton("CREATE LISTENING ROOM")
        createLiveRoomButton.setOnClickListener {
            startActivity(Intent(this, CreateListeningRoomActivity::class.java))
        }
        root.addView(createLiveRoomButton, buttonParams())

        val openFriendsButton = premiumButton("OPEN FRIENDS HUB")
        openFriendsButton.setOnClickListener {
            startActivity(Intent(this, FriendsHubActivity::class.java))
        }
        root.addView(openFriendsButton, buttonParams())

        val premiumConferenceButton = premiumButton("PREMIUM CONFERENCE & EVENTS")
        premiumConferenceButton.setOnClickListener {
            startActivity(Intent(this, MfahConferenceApplicationActivity::class.java))
        }
        root.addView(premiumConferenceButton, buttonParams())

        val listHeader = TextView(this)
        listHeader.text = "COMMUNITY ROOMS BOARD"
        listHeader.textSize = 20f
        listHeader.setTextColor(Color.WHITE)
        listHeader.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        listHeader.setPadding(0, 24.dp(), 0, 16.dp())
        root.addView(listHeader)

        val searchBox = EditText(this)
        searchBox.hint = "Search rooms, topics, or camps..."
        searchBox.setHintTextColor(Color.GRAY)
        searchBox.setTextColor(Color.WHITE)
        searchBox.background = cardBg()
        searchBox.setPadding(16.dp(), 12.dp(), 16.dp(), 12.dp())
        // Only onTextChanged acts; the other two callbacks are required by the interface and left
        // empty.
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchQuery = s?.toString() ?: ""
                // Guards the lateinit field, since the watcher is attached before listBox is
                // created.
                if (!::listBox.isInitialized) return
                for (i in 0 until listBox.childCount) {
                    val card = listBox.getChildAt(i)
                    val tag = card.tag?.toString() ?: ""
                    // Case-insensitive substring test on the card tag, for example "jazz" shows a
                    // card whose topic is "Late Jazz". Info cards have no tag, so they read as ""
                    // and are hidden whenever the query is non-empty.
                    card.visibility = if (tag.contains(s.toString(), ignoreCase = true)) View.VISIBLE else View.GONE
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        val searchParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        searchParams.setMargins(0, 0, 0, 16.dp())
        root.addView(searchBox, searchParams)

        listBox = LinearLayout(this)
        listBox.orientation = LinearLayout.VERTICAL
        root.addView(listBox)

        scroll.addView(root)
        frame.addView(scroll)
        setContentView(frame)

        // The listener starts right after the views exist, because its callback writes into
        // listBox.
        listenForLiveRooms()

        val auth = FirebaseAuth.getInstance()
        // Without a signed-in user a toast is shown and the activity closes; onDestroy then
        // removes the listener.
        if (auth.currentUser == null) {
            Toast.makeText(this, "Please sign in to view rooms", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Each snapshot rebuilds the list in a fixed order: clear, then show an error or empty card,
     * or else add one card per room, then filter.
     */
    private fun listenForLiveRooms() {
        liveListener = db.collection("rooms")
            .addSnapshotListener { snapshots, error ->
                listBox.removeAllViews()

                // The list is already cleared, so on any error this single info card replaces all
                // rooms, and the room loop does not run.
                if (error != null) {
                    addInfoCard("PERMISSION DENIED", "Firestore error: ${error.message}")
                    return@addSnapshotListener
                }

                // A null or empty snapshot shows a single placeholder card.
                if (snapshots == null || snapshots.isEmpty) {
                    addInfoCard("No active rooms yet.", "Create a room to start the movement.")
                    return@addSnapshotListener
                }

                for (doc in snapshots.documents) {
                    // A missing isPrivate counts as public and a missing isDiscoverable counts as
                    // discoverable. Only rooms that are private and explicitly not discoverable
                    // are skipped. For example, isPrivate true with no isDiscoverable field is
                    // still listed, with a lock.
                    val isPrivate = doc.getBoolean("isPrivate") ?: false
                    val isDiscoverable = doc.getBoolean("isDiscoverable") ?: true

                    if (isPrivate && !isDiscoverable) continue

                    // Missing fields fall back to fixed labels, so every card has text to show and
                    // to search.
                    val name = doc.getString("roomName") ?: "MFAH Room"
                    val creator = doc.getString("creatorName") ?: "MFAH Creator"
                    val topic = doc.getString("roomTopic") ?: "Live Music & Culture"
                    val roomId = doc.id

                    addRoomCard(name, creator, topic, roomId, isPrivate)
                }

                // New cards start visible, so the saved query is applied again here to keep an
                // active search in effect after live updates.
                for (i in 0 until listBox.childCount) {
                    val card = listBox.getChildAt(i)
                    val tag = card.tag?.toString() ?: ""
                    card.visibility = if (tag.contains(searchQuery, ignoreCase = true)) View.VISIBLE else View.GONE
                }
            }
    }

    /**
     * Builds one tappable card and appends it to listBox with a 16dp bottom gap.
     */
    private fun addRoomCard(name: String, creator: String, topic: String, roomId: String, isPrivate: Boolean) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(20.dp(), 20.dp(), 20.dp(), 20.dp())
        card.background = cardBg()

        // The room id and the displayed fields are passed as extras, so the opened screen receives
        // the values this card was built from.
        card.setOnClickListener {
            val intent = Intent(this, ListenRoomActivity::class.java)
            intent.putExtra("roomId", roomId)
            intent.putExtra("roomTitle", name)
            intent.putExtra("roomHost", creator)
            intent.putExtra("roomTopic", topic)
            startActivity(intent)
        }
        // The tag joins name, creator and topic with spaces, so a search can match any of them, or
        // text that spans the joins.
        card.tag = "$name $creator $topic"

        val titleRow = LinearLayout(this)
        titleRow.orientation = LinearLayout.HORIZONTAL
        titleRow.gravity = Gravity.CENTER_VERTICAL

        val roomTitle = TextView(this)
        // Locale.ROOT keeps the uppercasing the same whatever the device language is.
        roomTitle.text = name.uppercase(Locale.ROOT)
        roomTitle.textSize = 18f
        roomTitle.setTextColor(Color.WHITE)
        roomTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        
        // Width 0 with weight 1 gives the title all remaining row width, which pushes the optional
        // lock to the right end.
        val titleParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        titleRow.addView(roomTitle, titleParams)

        if (isPrivate) {
            val lockIcon = TextView(this)
            lockIcon.text = "🔒"
            lockIcon.textSize = 16f
            lockIcon.setPadding(8.dp(), 0, 0, 0)
            titleRow.addView(lockIcon)
        }
        
        card.addView(titleRow)

        val roomTopicText = TextView(this)
        roomTopicText.text = topic
        roomTopicText.textSize = 14f
        roomTopicText.setTextColor(Color.parseColor("#FFD700"))
        roomTopicText.setPadding(0, 4.dp(), 0, 8.dp())
        card.addView(roomTopicText)

        val hostRow = LinearLayout(this)
        hostRow.orientation = LinearLayout.HORIZONTAL
        hostRow.gravity = Gravity.CENTER_VERTICAL

        val hostName = TextView(this)
        hostName.text = "by $creator"
        hostName.textSize = 13f
        hostName.setTextColor(Color.LTGRAY)
        
        // Same weight trick, so the host name fills the row and the stats text stays at the right.
        val hParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        hostRow.addView(hostName, hParams)

        val statsText = TextView(this)
        statsText.text = "Open room for participant details"
        statsText.textSize = 12f
        statsText.setTextColor(Color.LTGRAY)
        hostRow.addView(statsText)

        card.addView(hostRow)

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 16.dp())
        listBox.addView(card, params)
    }

    /**
     * Builds a plain message card with no tag and no click handler.
     */
    private fun addInfoCard(title: String, message: String) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(20.dp(), 20.dp(), 20.dp(), 20.dp())
        card.background = cardBg()

        val t = TextView(this)
        t.text = title
        t.setTextColor(Color.WHITE)
        t.textSize = 18f

        val m = TextView(this)
        m.text = message
        m.setTextColor(Color.LTGRAY)
        m.textSize = 14f

        card.addView(t)
        card.addView(m)

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 16.dp())
        listBox.addView(card, params)
    }

    /**
     * Every top button shares this style; each call gets its own red rounded background.
     */
    private fun premiumButton(txt: String): Button {
        val b = Button(this)
        b.text = txt
        b.textSize = 16f
        b.setTextColor(Color.WHITE)
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        b.background = redBg()
        return b
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating toward zero. For
     * example, 28 at density 2.75 gives 77, and 1 at density 1.5 gives 1.
     */
    private fun Int.dp(): Int {
        return (this * resources.displayMetrics.density).toInt()
    }

    /**
     * A new drawable on each call, so buttons do not share one background instance.
     */
    private fun redBg(): GradientDrawable {
        val g = GradientDrawable()
        g.setColor(Color.RED)
        g.cornerRadius = 16.dp().toFloat()
        return g
    }

    /**
     * Dark fill, 20dp corners and a thin dark-red border, used for cards and for the search box.
     */
    private fun cardBg(): GradientDrawable {
        val g = GradientDrawable()
        g.setColor(Color.rgb(24, 24, 28))
        g.cornerRadius = 20.dp().toFloat()
        g.setStroke(1.dp(), Color.rgb(80, 0, 0))
        return g
    }

    /**
     * Returns fresh params each time, because each added view needs its own LayoutParams object;
     * this gives full width, 64dp height and a 14dp bottom gap.
     */
    private fun buttonParams(): LinearLayout.LayoutParams {
        val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 64.dp())
        p.setMargins(0, 0, 0, 14.dp())
        return p
    }

    /**
     * Removing the registration stops snapshot callbacks from rebuilding views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        liveListener?.remove()
    }
}
