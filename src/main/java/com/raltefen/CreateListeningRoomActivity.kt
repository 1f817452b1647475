/*
 * Builds a form screen in code for creating a listening room, then sends its values to
 * ListeningRoomRepository when the create button is pressed. The view tree is a FrameLayout
 * holding a faint background image, with a ScrollView over it that contains one vertical
 * LinearLayout of inputs, switches, spinners and buttons. A signed-in Firebase user is required,
 * and the host field is prefilled from MFAHIdentitySync. A successful create is followed by
 * writing the age group, speakers and invites, opening ListenRoomActivity and an optional share
 * chooser. A contacts picker, gated by the READ_CONTACTS runtime permission, appends chosen phone
 * numbers to the invite field.
 */
package com.raltefen

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

class CreateListeningRoomActivity : AppCompatActivity() {

    private val repo = ListeningRoomRepository()
    /**
     * Request code sent with the contacts permission request; onRequestPermissionsResult opens the
     * picker only when the callback carries this same value.
     */
    private val CONTACTS_PERMISSION_CODE = 4001

    private lateinit var titleInput: EditText
    private lateinit var topicInput: EditText
    private lateinit var hostInput: EditText
    private lateinit var timeInput: EditText
    private lateinit var posterInput: EditText
    private lateinit var speakersInput: EditText
    private lateinit var inviteInput: EditText
    
    private lateinit var isPrivateSwitch: SwitchCompat
    private lateinit var isDiscoverableSwitch: SwitchCompat
    private lateinit var allowJoinRequestsSwitch: SwitchCompat
    private lateinit var accessTypeSpinner: Spinner
    private lateinit var passwordInput: EditText
    private lateinit var ageGroupSpinner: Spinner

    /**
     * The whole form is built and shown before the sign-in check, so a signed-out user briefly
     * sees it before the toast and finish().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mainFrame = FrameLayout(this)
        mainFrame.setBackgroundColor(Color.BLACK)

        val logoBackground = ImageView(this)
        logoBackground.setImageResource(R.drawable.mfah_logo)
        logoBackground.scaleType = ImageView.ScaleType.CENTER_CROP
        // At 10% opacity the image reads as a watermark behind the form rather than as content.
        logoBackground.alpha = 0.10f
        val bgParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mainFrame.addView(logoBackground, bgParams)

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.TRANSPARENT)
        scroll.isVerticalScrollBarEnabled = false

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // The large bottom padding leaves scroll room below the final logo.
        root.setPadding(dp(26), dp(34), dp(26), dp(120))
        root.setBackgroundColor(Color.TRANSPARENT)

        title(root, "CREATE MFAH LISTENING ROOM")
        subtitle(root, "Build a live event room with speakers, invites, media, and audience tracking.")

        titleInput = input("Room title")
        topicInput = input("What is this room/event about?")
        hostInput = input("Host name")
        timeInput = input("Event time")
        posterInput = input("Advertising post / event description")
        speakersInput = input("Speakers, separated by commas")
        inviteInput = input("Invite names, phones, or emails separated by commas")

        root.addView(titleInput, params())
        root.addView(topicInput, params())
        root.addView(hostInput, params())
        root.addView(timeInput, params())
        root.addView(posterInput, tallParams())
        root.addView(speakersInput, params())
        root.addView(inviteInput, tallParams())

        val secHeader = TextView(this)
        secHeader.text = "HOST CONTROLS & PRIVACY"
        secHeader.setTextColor(Color.RED)
        secHeader.textSize = 14f
        secHeader.typeface = Typeface.DEFAULT_BOLD
        secHeader.setPadding(0, dp(20), 0, dp(10))
        root.addView(secHeader)

        val rowPrivate = row("Private Room")
        isPrivateSwitch = SwitchCompat(this)
        rowPrivate.addView(isPrivateSwitch)
        root.addView(rowPrivate, params())

        val rowDiscoverable = row("Discoverable in Search")
        isDiscoverableSwitch = SwitchCompat(this)
        // Discoverable and join requests start on, while Private Room starts off.
        isDiscoverableSwitch.isChecked = true
        rowDiscoverable.addView(isDiscoverableSwitch)
        root.addView(rowDiscoverable, params())

        val rowJoin = row("Allow Join Requests")
        allowJoinRequestsSwitch = SwitchCompat(this)
        allowJoinRequestsSwitch.isChecked = true
        rowJoin.addView(allowJoinRequestsSwitch)
        root.addView(rowJoin, params())

        val accessLabel = TextView(this)
        accessLabel.text = "Access Type"
        accessLabel.setTextColor(Color.GRAY)
        accessLabel.textSize = 12f
        root.addView(accessLabel)

        accessTypeSpinner = Spinner(this)
        val accessTypes = arrayOf("Public", "Invite Only", "Camp Members Only", "Friends Only", "Premium Members Only")
        val accessAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, accessTypes)
        accessAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        accessTypeSpinner.adapter = accessAdapter
        root.addView(accessTypeSpinner, params())

        val ageLabel = TextView(this)
        ageLabel.text = "Room Age Group"
        ageLabel.setTextColor(Color.GRAY)
        ageLabel.textSize = 12f
        root.addView(ageLabel)

        ageGroupSpinner = Spinner(this)
        val ageGroups = arrayOf("All Ages", "13–17", "18+")
        val ageAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ageGroups)
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ageGroupSpinner.adapter = ageAdapter
        root.addView(ageGroupSpinner, params())

        passwordInput = input("Room Password (optional)")
        root.addView(passwordInput, params())

        val contactsBtn = Button(this)
        contactsBtn.text = "📁 PICK FROM CONTACTS"
        contactsBtn.textSize = 14f
        contactsBtn.setTextColor(Color.WHITE)
        contactsBtn.typeface = Typeface.DEFAULT_BOLD
        contactsBtn.isAllCaps = false
        contactsBtn.background = darkBtnBg()
        contactsBtn.setOnClickListener { checkContactsPermission() }
        root.addView(contactsBtn, params())

        val btn = button("CREATE LIVE EVENT ROOM")
        btn.setOnClickListener { createRoom() }
        root.addView(btn, buttonParams())

        val centerLogo = ImageView(this)
        centerLogo.setImageResource(R.drawable.mfah_listening_room_logo)
        centerLogo.scaleType = ImageView.ScaleType.FIT_CENTER
        val logoParams = LinearLayout.LayoutParams(dp(300), dp(300))
        logoParams.gravity = Gravity.CENTER
        logoParams.setMargins(0, dp(60), 0, dp(60))
        root.addView(centerLogo, logoParams)

        scroll.addView(root)
        setContentView(scroll)

        // Returning here skips the identity sync below, so it runs only for a signed-in user.
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            Toast.makeText(this, "Please sign in to create a room", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // lifecycleScope cancels this coroutine when the activity is destroyed. The host field is
        // set only when the sync returns a non-null result with a non-empty display name;
        // otherwise it keeps whatever it holds.
        lifecycleScope.launch {
            val synced = MFAHIdentitySync.syncIdentity()
            if (synced != null && synced.displayName.isNotEmpty()) {
                hostInput.setText(synced.displayName)
            }
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero; at density 2.75, dp(26) is 71.5, which
     * becomes 71.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun createRoom() {
        val eventTitle = titleInput.text.toString().trim()
        val topic = topicInput.text.toString().trim()
        val hostName = hostInput.text.toString().trim()
        val eventTime = timeInput.text.toString().trim()
        val advertisingPost = posterInput.text.toString().trim()
        val speakersRaw = speakersInput.text.toString().trim()
        val inviteRaw = inviteInput.text.toString().trim()

        val isPrivate = isPrivateSwitch.isChecked
        val isDiscoverable = isDiscoverableSwitch.isChecked
        val allowJoin = allowJoinRequestsSwitch.isChecked
        val accessType = accessTypeSpinner.selectedItem.toString()
        val ageGroup = ageGroupSpinner.selectedItem.toString()
        val roomPassword = passwordInput.text.toString().trim()

        // Only title, topic and host are checked; every other field may be empty, and the spinners
        // always have a selection because their adapters are never empty.
        if (eventTitle.isEmpty() || topic.isEmpty() || hostName.isEmpty()) {
            Toast.makeText(this, "Room title, topic, and host are required", Toast.LENGTH_SHORT).show()
            return
        }

        // A blank time is sent as the text "LIVE NOW" and also passed to the room screen as
        // roomTime.
        val scheduledTimeText = if (eventTime.isEmpty()) "LIVE NOW" else eventTime

        // The callback receives a success flag and one string: the message to toast on failure, or
        // the new room id on success. The age group is not among these arguments and is written
        // separately once the id exists.
        repo.createRoom(eventTitle, topic, hostName, scheduledTimeText, advertisingPost, isPrivate, isDiscoverable, allowJoin, accessType, roomPassword) { success, result ->
            if (!success) {
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show()
                // The label returns from this callback lambda only, so nothing below runs after a
                // failure.
                return@createRoom
            }

            val roomId = result

            // Sets ageGroup on the rooms document named by the new id. The update is not awaited,
            // so the screens below open without waiting for it.
            FirebaseFirestore.getInstance().collection("rooms").document(roomId).update("ageGroup", ageGroup)

            // Splits on commas, trims, and drops blanks, so "Ana, , Ben " adds two speakers, Ana
            // and Ben. Each addSpeaker callback is empty, so a failed add is not reported.
            speakersRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { name ->
                repo.addSpeaker(roomId, name, "speaker") {}
            }

            inviteRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { contact ->
                val isEmail = contact.contains("@")
                val isPhone = !isEmail && contact.any { it.isDigit() } && contact.none { it.isLetter() }
                // The raw entry is always stored as the invite name, and only the matching phone
                // or email field is filled.
                val inviteName = contact
                val phone = if (isPhone) contact else ""
                val email = if (isEmail) contact else ""
                val method = if (isEmail) "email" else if (isPhone) "text" else "friend"
                repo.saveInvite(roomId, inviteName, phone, email, method) { }
            }

            Toast.makeText(this, "Listening room created", Toast.LENGTH_SHORT).show()

            // The room screen is started before the share chooser, and both are started from this
            // callback. finish() then closes this form.
            val intent = Intent(this@CreateListeningRoomActivity, ListenRoomActivity::class.java)
            intent.putExtra("roomId", roomId)
            intent.putExtra("roomTitle", eventTitle)
            intent.putExtra("roomTopic", topic)
            intent.putExtra("roomHost", hostName)
            // The raw comma text is passed on, not the cleaned list given to addSpeaker.
            intent.putExtra("roomSpeakers", speakersRaw)
            intent.putExtra("roomTime", scheduledTimeText)
            intent.putExtra("posterText", advertisingPost)
            intent.putExtra("roomAgeGroup", ageGroup)
            startActivity(intent)
            // The share chooser is offered only when the invite field had some text, even if every
            // entry in it was blank.
            if (inviteRaw.isNotEmpty()) {
                sendInvitesBlast(roomId, eventTitle, inviteRaw)
            }
            finish()
        }
    }

    /**
     * The message holds only the room title and id; no recipients are set, so the user picks the
     * app and contacts in the chooser. The invites argument does not appear in the text.
     */
    private fun sendInvitesBlast(roomId: String, roomTitle: String, invites: String) {
        val text = "Join my MFAH Listening Room: $roomTitle\n" +
                "Room ID: $roomId\n\n" +
                "Download MFAH Music App to join the live event!"
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(shareIntent, "Send Invites Blast"))
    }

    /**
     * Either asks for READ_CONTACTS, whose answer arrives in onRequestPermissionsResult, or opens
     * the picker at once when it is already granted.
     */
    private fun checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), CONTACTS_PERMISSION_CODE)
        } else {
            openContactsPicker()
        }
    }

    private fun openContactsPicker() {
        // Queries phone-number rows rather than contacts, sorted by display name, so a contact
        // with two numbers appears twice.
        val phones: Cursor? = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null, null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )

        val contactsList = ArrayList<String>()
        val numbersList = ArrayList<String>()

        // use closes the cursor once the loop ends; a null cursor skips the loop and falls into
        // the empty-list check.
        phones?.use {
            while (it.moveToNext()) {
                val name = it.getString(it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                val number = it.getString(it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                contactsList.add("$name ($number)")
                // numbersList stays index-aligned with contactsList, so the dialog's item index
                // maps straight to a number.
                numbersList.add(number)
            }
        }

        if (contactsList.isEmpty()) {
            Toast.makeText(this, "No contacts found", Toast.LENGTH_SHORT).show()
            return
        }

        // All items start unchecked, so selectedNumbers begins empty and follows the checkbox
        // state from there.
        val checkedItems = BooleanArray(contactsList.size)
        val selectedNumbers = ArrayList<String>()

        AlertDialog.Builder(this)
            .setTitle("Select Friends to Invite")
            .setMultiChoiceItems(contactsList.toTypedArray(), checkedItems) { _, which, isChecked ->
                if (isChecked) {
                    // Numbers are appended in the order they are ticked, not in list order.
                    selectedNumbers.add(numbersList[which])
                } else {
                    // remove drops the first equal entry, so if two rows share a number, unticking
                    // either one removes just one copy.
                    selectedNumbers.remove(numbersList[which])
                }
            }
            .setPositiveButton("ADD") { _, _ ->
                val current = inviteInput.text.toString()
                // Only numbers are added, never names, so createRoom classifies these entries as
                // phone invites as long as they contain no letters.
                val adding = selectedNumbers.joinToString(", ")
                // Appends to what is already typed. Pressing ADD with nothing ticked leaves a
                // trailing ", " when the field was not empty; createRoom's blank filter drops that
                // empty entry.
                inviteInput.setText(if (current.isEmpty()) adding else "$current, $adding")
            }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    /**
     * The picker opens only when the first result is a grant; a denial or an empty result array (a
     * cancelled request) does nothing more.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CONTACTS_PERMISSION_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openContactsPicker()
        }
    }

    /**
     * Large bold centred heading added straight to the given layout, with no layout params of its
     * own.
     */
    private fun title(root: LinearLayout, text: String) {
        val v = TextView(this)
        v.text = text
        v.textSize = 28f
        v.setTextColor(Color.WHITE)
        v.typeface = Typeface.DEFAULT_BOLD
        v.gravity = Gravity.CENTER
        root.addView(v)
    }

    /**
     * Smaller grey centred line with vertical padding that spaces the heading from the first
     * input.
     */
    private fun subtitle(root: LinearLayout, text: String) {
        val v = TextView(this)
        v.text = text
        v.textSize = 15f
        v.setTextColor(Color.LTGRAY)
        v.gravity = Gravity.CENTER
        v.setPadding(0, dp(10), 0, dp(28))
        root.addView(v)
    }

    /**
     * Creates a styled but unattached field; the caller chooses the layout params when adding it.
     */
    private fun input(hintText: String): EditText {
        val input = EditText(this)
        input.hint = hintText
        input.textSize = 16f
        input.setTextColor(Color.WHITE)
        input.setHintTextColor(Color.GRAY)
        input.setPadding(dp(20), dp(14), dp(20), dp(14))
        input.background = inputBg()
        return input
    }

    /**
     * The main action button, using the red rounded background.
     */
    private fun button(text: String): Button {
        val b = Button(this)
        b.text = text
        b.textSize = 15f
        b.setTextColor(Color.WHITE)
        b.typeface = Typeface.DEFAULT_BOLD
        b.isAllCaps = false
        b.background = redBg()
        return b
    }

    /**
     * Standard 60dp row height with a 14dp gap below; used for inputs, switch rows and spinners.
     */
    private fun params(): LinearLayout.LayoutParams {
        val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60))
        p.setMargins(0, 0, 0, dp(14))
        return p
    }

    /**
     * Same as params() but 100dp tall, for the poster and invite fields that may hold longer text.
     */
    private fun tallParams(): LinearLayout.LayoutParams {
        val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(100))
        p.setMargins(0, 0, 0, dp(14))
        return p
    }

    /**
     * 64dp button height with 16dp space above and 10dp below.
     */
    private fun buttonParams(): LinearLayout.LayoutParams {
        val p = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64))
        p.setMargins(0, dp(16), 0, dp(10))
        return p
    }

    private fun inputBg(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(Color.rgb(28, 28, 34))
        drawable.cornerRadius = dp(22).toFloat()
        // The stroke width is 2 raw pixels, not passed through dp(), so it looks thinner on denser
        // screens.
        drawable.setStroke(2, Color.rgb(95, 0, 0))
        return drawable
    }

    private fun redBg(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(Color.rgb(210, 0, 0))
        drawable.cornerRadius = dp(24).toFloat()
        drawable.setStroke(2, Color.rgb(255, 80, 80))
        return drawable
    }

    private fun darkBtnBg(): GradientDrawable {
        val d = GradientDrawable()
        d.setColor(Color.rgb(34, 34, 38))
        d.cornerRadius = dp(24).toFloat()
        d.setStroke(2, Color.rgb(90, 90, 90))
        return d
    }

    /**
     * The label gets width 0 and weight 1, so it takes all leftover width and pushes the switch
     * added later by the caller to the right edge.
     */
    private fun row(labelText: String): LinearLayout {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        val textView = TextView(this)
        textView.text = labelText
        textView.setTextColor(Color.WHITE)
        textView.textSize = 16f
        val textParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        layout.addView(textView, textParams)
        return layout
    }
}
