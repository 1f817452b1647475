/*
 * Builds a profile screen entirely in code, in one of two modes fixed in onCreate from the
 * CREATOR_UID extra: the signed-in user's own editable profile, or a read-only view of another
 * creator that also lists their published podcast shows. In own-profile mode, fields are filled
 * from MFAHIdentitySync, and a calling-number card is refreshed on every resume. Saving runs a
 * chain of Firestore and Storage callbacks: it writes the name first, then uploads, links and
 * server-checks any picked photo. In creator mode, the users document is read directly and the
 * shows come from PodcastRepository. isViewingAnotherCreator gates every editable control, and
 * profileSaveInProgress blocks overlapping saves until the chain ends.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

class ProfileActivity : AppCompatActivity() {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
    /**
     * Used only in creator mode, by loadCreatorPodcasts.
     */
    private val podcastRepository = PodcastRepository()

    /**
     * Editable only on the user's own profile; in creator mode it only displays the creator's
     * name.
     */
    private lateinit var nameEdit: EditText
    /**
     * Always disabled, so the ID is display-only in both modes and saveProfile never reads it.
     */
    private lateinit var mfahIdEdit: EditText
    /**
     * Initialised only in own-profile mode, so reading it in creator mode would throw
     * UninitializedPropertyAccessException; only saveProfile reads it, and that is reachable only
     * on the own profile.
     */
    private lateinit var memberSearchSwitch: Switch
    private lateinit var profileImage: ImageView
    private lateinit var statusText: TextView
    /**
     * Scrolling column that the async loaders append to, so their views land after everything
     * onCreate added.
     */
    private lateinit var content: LinearLayout

    /**
     * Set by the image picker and kept until a save verifies the photo on the server; until then,
     * a later save uploads it again.
     */
    private var selectedImageUri: Uri? = null
    /**
     * Set at the start of saveProfile and reset in each terminal success or failure callback of
     * the save chain.
     */
    private var profileSaveInProgress: Boolean = false
    private var viewedUid: String? = null
    /**
     * True only when the extra names a uid other than the signed-in one. For example, extra "abc"
     * with signed-in uid "abc" gives false, while extra "abc" with nobody signed in gives true.
     */
    private var isViewingAnotherCreator: Boolean = false
    /**
     * Stays null in creator mode, which makes refreshCallingNumber return at once.
     */
    private var numberView: TextView? = null

    // True once an MFAH calling number is assigned; decides where tapping the number card leads.
    private var activated = false

    companion object {
        /**
         * Intent extra keys other screens pass to open a creator's profile; the name is only a
         * fallback for a missing stored name.
         */
        const val EXTRA_CREATOR_UID = "CREATOR_UID"
        const val EXTRA_CREATOR_NAME = "CREATOR_NAME"
    }

    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the activity is started. The result only previews the image; nothing is uploaded
     * until the user saves.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (isViewingAnotherCreator) return@registerForActivityResult
        // A cancelled pick leaves any earlier selection and preview untouched.
        if (result.resultCode == RESULT_OK) {
            // An OK result with no data sets the selection to null but leaves the old preview
            // showing.
            selectedImageUri = result.data?.data
            selectedImageUri?.let {
                Glide.with(this).load(it).circleCrop().into(profileImage)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank extra is treated like no extra, which opens the user's own profile.
        viewedUid = intent.getStringExtra(EXTRA_CREATOR_UID)?.takeIf { it.isNotBlank() }
        isViewingAnotherCreator = viewedUid != null && viewedUid != auth.currentUser?.uid

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.parseColor("#050505"))

        val scroll = ScrollView(this)
        scroll.isVerticalScrollBarEnabled = false

        content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        // The 100dp bottom padding keeps the last rows clear of the 56dp button pinned 32dp above
        // the bottom (56 + 32 = 88).
        content.setPadding(dp(24), dp(40), dp(24), dp(100))

        // HEADER
        val header = TextView(this)
        header.text = if (isViewingAnotherCreator) "CREATOR PROFILE" else "PROFILE SETTINGS"
        header.textSize = 24f
        header.setTextColor(Color.WHITE)
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        header.gravity = Gravity.CENTER
        header.setPadding(0, 0, 0, dp(32))
        content.addView(header)

        // MY MFAH CALLING NUMBER - only shown on the user's own profile.
        if (!isViewingAnotherCreator) {
            // Added before the photo, so the card is the first item under the header.
            addMyCallingNumberCard()
        }

        // PROFILE IMAGE SECTION
        val imageContainer = FrameLayout(this)

        val imageCard = CardView(this)
        // A radius of half the 150dp side turns the card into a circle.
        imageCard.radius = dp(75).toFloat()
        imageCard.layoutParams = FrameLayout.LayoutParams(dp(150), dp(150), Gravity.CENTER)
        imageCard.cardElevation = dp(10).toFloat()
        imageCard.setCardBackgroundColor(Color.parseColor("#1AFFFFFF"))

        profileImage = ImageView(this)
        profileImage.scaleType = ImageView.ScaleType.CENTER_CROP
        profileImage.setImageResource(R.drawable.mfah_logo)
        imageCard.addView(profileImage)
        imageContainer.addView(imageCard)

        if (!isViewingAnotherCreator) {
            val editBtn = ImageView(this)
            editBtn.setImageResource(android.R.drawable.ic_menu_camera)
            editBtn.setColorFilter(Color.WHITE)
            editBtn.background = getDrawable(R.drawable.glass_button_red)
            editBtn.setPadding(dp(8), dp(8), dp(8), dp(8))
            val btnParams = FrameLayout.LayoutParams(dp(40), dp(40))
            btnParams.gravity = Gravity.CENTER
            // With CENTER gravity, these margins shift the 40dp camera badge 50dp right and 50dp
            // down from the centre, onto the photo's lower-right edge.
            btnParams.setMargins(dp(50), dp(50), 0, 0)
            editBtn.layoutParams = btnParams
            imageContainer.addView(editBtn)

            // The whole photo area opens the picker, not only the badge.
            imageContainer.setOnClickListener {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                pickImageLauncher.launch(intent)
            }
        }
        content.addView(imageContainer)

        if (!isViewingAnotherCreator) {
            addPremiumCard()
        }

        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.background = getDrawable(R.drawable.glass_card)
        panel.setPadding(dp(20), dp(24), dp(20), dp(24))

        panel.addView(createLabel(if (isViewingAnotherCreator) "CREATOR NAME" else "DISPLAY NAME"))
        nameEdit = createEditText("Your Name")
        nameEdit.isEnabled = !isViewingAnotherCreator
        panel.addView(nameEdit)

        panel.addView(createLabel("MFAH USER ID"))
        mfahIdEdit = createEditText("MFAH-000000")
        mfahIdEdit.isEnabled = false
        panel.addView(mfahIdEdit)

        if (!isViewingAnotherCreator) {
            memberSearchSwitch = Switch(this)
            memberSearchSwitch.text = "Appear in MFAH Member Search"
            memberSearchSwitch.setTextColor(Color.WHITE)
            memberSearchSwitch.textSize = 14f
            // Starts unchecked and disabled until the stored value arrives. saveProfile writes
            // discoverable only while the switch is enabled, so an unloaded default never
            // overwrites the stored setting.
            memberSearchSwitch.isChecked = false
            memberSearchSwitch.isEnabled = false
            panel.addView(memberSearchSwitch)
            val ownUid = auth.currentUser?.uid
            // With nobody signed in, no read runs and the switch stays disabled.
            if (ownUid != null) db.collection("users").document(ownUid).get()
                .addOnSuccessListener { snapshot ->
                    memberSearchSwitch.isChecked = snapshot.getBoolean("discoverable") == true
                    memberSearchSwitch.isEnabled = true
                }
                .addOnFailureListener {
                    // On failure the switch stays disabled, so a save leaves the stored
                    // discoverable value alone.
                    Toast.makeText(this, "Unable to load member visibility", Toast.LENGTH_SHORT).show()
                }
        }

        content.addView(panel)

        statusText = TextView(this)
        statusText.textSize = 12f
        statusText.setTextColor(Color.GRAY)
        statusText.gravity = Gravity.CENTER
        statusText.setPadding(0, dp(16), 0, 0)
        content.addView(statusText)

        if (isViewingAnotherCreator) {
            // Added synchronously, so the podcast cards that loadCreatorPodcasts appends later
            // appear under this header.
            addCreatorPodcastHeader()
        }

        scroll.addView(content)
        root.addView(scroll)

        // BOTTOM SAVE BUTTON
        val saveBtn = Button(this)
        // One button serves both modes: it closes the screen for a creator view and saves on the
        // own profile.
        saveBtn.text = if (isViewingAnotherCreator) "BACK" else "SAVE CHANGES"
        saveBtn.setTextColor(Color.WHITE)
        saveBtn.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        saveBtn.background = getDrawable(R.drawable.glass_button_red)
        saveBtn.setOnClickListener {
            if (isViewingAnotherCreator) {
                finish()
            } else {
                saveProfile()
            }
        }
        // Added to root rather than to the scrolling column, so the button stays pinned over the
        // content.
        val saveParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(56))
        saveParams.gravity = Gravity.BOTTOM
        saveParams.setMargins(dp(24), 0, dp(24), dp(32))
        root.addView(saveBtn, saveParams)

        // The content view is set before loading starts, so the async callbacks fill views that
        // are already on screen.
        setContentView(root)
        if (isViewingAnotherCreator) {
            // isViewingAnotherCreator implies viewedUid is non-null, so orEmpty only satisfies the
            // type here.
            loadCreatorProfile(viewedUid.orEmpty())
        } else {
            loadProfile()
        }
    }

    /**
     * Builds the card, keeps its number view in numberView and starts the first refresh. Because
     * onResume also refreshes, a fresh open runs refreshCallingNumber twice, once from onCreate
     * and once from onResume.
     */
    private fun addMyCallingNumberCard() {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(16), dp(12), dp(16), dp(12))
        card.setBackgroundColor(Color.parseColor("#1AFFFFFF"))

        val label = TextView(this)
        label.text = "MY MFAH CALLING NUMBER (private - only you can see this)"
        label.textSize = 12f
        label.setTextColor(Color.parseColor("#FF4646"))
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        card.addView(label)

        val number = TextView(this)
        number.text = "Loading..."
        number.textSize = 24f
        number.setTextColor(Color.WHITE)
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        card.addView(number)

        // Small explanatory disclaimer - makes clear this is MFAH's own
        // internal calling-service number, not a cellular phone number.
        val disclaimer = TextView(this)
        disclaimer.text = "MFAH internal number for Wi-Fi / data calls - not a cellular phone number. Share it only with people you choose."
        disclaimer.textSize = 11f
        disclaimer.setTextColor(Color.LTGRAY)
        card.addView(disclaimer)

        val cardParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        cardParams.bottomMargin = dp(24)
        content.addView(card, cardParams)

        // Tapping goes to activation if unassigned, CallPrivacyActivity if
        // already assigned.
        card.setOnClickListener {
            // activated holds the last refresh result and is false until the first one finishes,
            // so an early tap opens the activation screen.
            startActivity(
                Intent(this, if (activated) CallPrivacyActivity::class.java else MfahNumberActivationActivity::class.java)
            )
        }
        numberView = number
        refreshCallingNumber()
    }

    private fun refreshCallingNumber() {
        // Returns at once in creator mode, because numberView is only set when the card is built.
        val v = numberView ?: return
        // The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed
        // and never touches a dead view.
        lifecycleScope.launch {
            try {
                val mine = MfahNumberRepository.mine()
                // A non-null result means a number is assigned; null means the lookup succeeded
                // but found none.
                activated = mine != null
                // Reset size in case an earlier unassigned state set it smaller
                v.textSize = if (mine != null) 24f else 15f
                // For an assigned number, the formatted text may gain a server-error suffix from
                // the repository's serverFault flag, read after mine() returns.
                v.text = when {
                    mine == null -> "Not activated - tap to GET MY MFAH CALLING NUMBER"
                    else -> MfahNumberRepository.display(mine) +
                        (if (MfahNumberRepository.serverFault) " (server error)" else "")
                }
            } catch (e: CancellationException) {
                // Let coroutine cancellation propagate instead of showing an error.
                throw e
            } catch (e: Exception) {
                // The request itself failed, as opposed to no number being assigned.
                activated = false
                // A failed request gets the same smaller text and false activated as the
                // unassigned state, so a tap leads to activation.
                v.textSize = 15f
                v.text = "Could not reach the MFAH calling service - tap to retry"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on each resume shows a number assigned in the activation screen as soon as
        // the user returns.
        if (!isViewingAnotherCreator) refreshCallingNumber()
    }

    /**
     * Builds a fixed card from constant text; it reads no subscription data.
     */
    private fun addPremiumCard() {
        val premiumCard = CardView(this)
        premiumCard.radius = dp(16).toFloat()
        premiumCard.cardElevation = dp(8).toFloat()
        premiumCard.setCardBackgroundColor(Color.TRANSPARENT)
        val premiumParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(100))
        premiumParams.setMargins(0, dp(16), 0, dp(32))
        premiumCard.layoutParams = premiumParams

        val premiumGradient = RelativeLayout(this)
        premiumGradient.background = getDrawable(R.drawable.glass_card)
        premiumGradient.setPadding(dp(20), 0, dp(20), 0)

        val crown = ImageView(this)
        crown.setImageResource(android.R.drawable.btn_star_big_on)
        crown.setColorFilter(Color.parseColor("#FFD700"))
        val crownParams = RelativeLayout.LayoutParams(dp(40), dp(40))
        crownParams.addRule(RelativeLayout.CENTER_VERTICAL)
        crown.layoutParams = crownParams
        // The crown needs an id so the text block's RIGHT_OF rule can refer to it.
        crown.id = View.generateViewId()
        premiumGradient.addView(crown)

        val premiumText = LinearLayout(this)
        premiumText.orientation = LinearLayout.VERTICAL
        val textParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        textParams.addRule(RelativeLayout.RIGHT_OF, crown.id)
        textParams.addRule(RelativeLayout.CENTER_VERTICAL)
        textParams.setMarginStart(dp(16))
        premiumText.layoutParams = textParams

        val pTitle = TextView(this)
        pTitle.text = "MFAH PREMIUM"
        pTitle.textSize = 18f
        pTitle.setTextColor(Color.WHITE)
        pTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        premiumText.addView(pTitle)

        val pSub = TextView(this)
        pSub.text = "ACTIVE SUBSCRIPTION"
        pSub.textSize = 11f
        pSub.setTextColor(Color.parseColor("#FF1A1A"))
        pSub.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        pSub.letterSpacing = 0.1f
        premiumText.addView(pSub)

        premiumGradient.addView(premiumText)
        premiumCard.addView(premiumGradient)
        content.addView(premiumCard)
    }

    /**
     * Only the heading and subheading are added here; the show cards or an empty/error message
     * follow from loadCreatorPodcasts.
     */
    private fun addCreatorPodcastHeader() {
        val header = TextView(this)
        header.text = "PODCAST SHOWS"
        header.textSize = 20f
        header.setTextColor(Color.WHITE)
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        header.setPadding(0, dp(30), 0, dp(6))
        content.addView(header)

        val sub = TextView(this)
        sub.text = "Published shows from this MFAH creator"
        sub.textSize = 12f
        sub.setTextColor(Color.GRAY)
        sub.setPadding(0, 0, 0, dp(12))
        content.addView(sub)
    }

    /**
     * Shared styling for the small red section labels above each field.
     */
    private fun createLabel(txt: String): TextView {
        val tv = TextView(this)
        tv.text = txt
        tv.textSize = 11f
        tv.setTextColor(Color.parseColor("#FF1A1A"))
        tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        tv.letterSpacing = 0.1f
        tv.setPadding(0, dp(8), 0, dp(8))
        return tv
    }

    /**
     * A null background removes the default underline; the hint shows only while the field is
     * empty.
     */
    private fun createEditText(h: String): EditText {
        val et = EditText(this)
        et.hint = h
        et.setHintTextColor(Color.GRAY)
        et.setTextColor(Color.WHITE)
        et.background = null
        et.textSize = 16f
        et.setPadding(0, 0, 0, dp(16))
        return et
    }

    /**
     * A null sync result leaves the hints and the logo in place, as does an empty photoUrl. When a
     * result arrives, it replaces any text typed before it came back.
     */
    private fun loadProfile() {
        lifecycleScope.launch {
            val synced = MFAHIdentitySync.syncIdentity()
            synced?.let {
                nameEdit.setText(it.displayName)
                mfahIdEdit.setText(it.mfahUserId)
                if (it.photoUrl.isNotEmpty()) {
                    Glide.with(this@ProfileActivity).load(it.photoUrl).circleCrop().into(profileImage)
                }
            }
        }
    }

    /**
     * Called only in creator mode. The profile read and the podcast load start together and finish
     * independently.
     */
    private fun loadCreatorProfile(uid: String) {
        if (uid.isBlank()) {
            statusText.text = "Creator unavailable."
            return
        }
        statusText.text = "Loading creator..."
        db.collection("users").document(uid).get()
            .addOnSuccessListener { snapshot ->
                val name = snapshot.getString("displayName").orEmpty()
                    .ifBlank { intent.getStringExtra(EXTRA_CREATOR_NAME).orEmpty() }
                val mfahId = snapshot.getString("mfahUserId").orEmpty()
                val photoUrl = snapshot.getString("photoUrl").orEmpty()

                nameEdit.setText(name.ifBlank { "MFAH Creator" })
                mfahIdEdit.setText(mfahId.ifBlank { "MFAH CREATOR" })

                // A blank URL keeps the logo that onCreate set.
                if (photoUrl.isNotBlank()) {
                    Glide.with(this@ProfileActivity)
                        .load(photoUrl)
                        .circleCrop()
                        .placeholder(R.drawable.mfah_logo)
                        .error(R.drawable.mfah_logo)
                        .into(profileImage)
                }
                // Clears the loading message once the fields are filled.
                statusText.text = ""
            }
            .addOnFailureListener {
                // A failed read still shows a name, using the extra or the default, so the screen
                // never stays on "Loading creator...".
                nameEdit.setText(intent.getStringExtra(EXTRA_CREATOR_NAME).orEmpty().ifBlank { "MFAH Creator" })
                mfahIdEdit.setText("MFAH CREATOR")
                statusText.text = ""
            }
        // Started outside the callbacks, so shows load even when the profile read fails.
        loadCreatorPodcasts(uid)
    }

    /**
     * Keeps only shows whose status is exactly "PUBLISHED", in the repository's order, and appends
     * one view per show or a single message when none remain.
     */
    private fun loadCreatorPodcasts(uid: String) {
        lifecycleScope.launch {
            try {
                val podcasts = podcastRepository.getCreatorPodcasts(uid)
                    .filter { it.status == "PUBLISHED" }
                if (podcasts.isEmpty()) {
                    val empty = TextView(this@ProfileActivity)
                    empty.text = "No published podcast shows yet."
                    empty.textSize = 13f
                    empty.setTextColor(Color.GRAY)
                    empty.setPadding(dp(12), dp(18), dp(12), dp(18))
                    content.addView(empty)
                    // Leaves the coroutine so that no cards follow the empty message.
                    return@launch
                }
                podcasts.forEach { podcast -> addCreatorPodcastCard(podcast) }
            } catch (error: Exception) {
                val errorText = TextView(this@ProfileActivity)
                // Shows the exception's own message when it has one, with a generic text as
                // fallback.
                errorText.text = error.message ?: "Unable to load podcast shows."
                errorText.textSize = 13f
                errorText.setTextColor(Color.GRAY)
                errorText.setPadding(dp(12), dp(18), dp(12), dp(18))
                content.addView(errorText)
            }
        }
    }

    private fun addCreatorPodcastCard(podcast: Podcast) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL
        card.background = getDrawable(R.drawable.glass_card)
        card.setPadding(dp(12), dp(12), dp(12), dp(12))

        val art = ImageView(this)
        art.scaleType = ImageView.ScaleType.CENTER_CROP
        art.setImageResource(R.drawable.mfah_logo)
        // A blank artworkUrl loads the logo resource instead, so Glide never gets an empty string.
        Glide.with(this)
            .load(podcast.artworkUrl.takeIf { it.isNotBlank() } ?: R.drawable.mfah_logo)
            .placeholder(R.drawable.mfah_logo)
            .error(R.drawable.mfah_logo)
            .into(art)
        card.addView(art, LinearLayout.LayoutParams(dp(72), dp(72)))

        val meta = LinearLayout(this)
        meta.orientation = LinearLayout.VERTICAL
        meta.setPadding(dp(14), 0, dp(8), 0)

        val title = TextView(this)
        title.text = podcast.title.ifBlank { "Untitled Podcast" }
        title.textSize = 16f
        title.setTextColor(Color.WHITE)
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        meta.addView(title)

        val subtitle = TextView(this)
        // Counts only published episodes, so drafts don't inflate the number.
        val publishedEpisodes = podcast.episodes.count { it.isPublished }
        // Blank parts are dropped before joining. For example, industry "Tech", 3 published
        // episodes and a blank accessType give "Tech • 3 Episodes"; the episode part is never
        // blank, so it always appears.
        subtitle.text = listOf(podcast.industry, "$publishedEpisodes Episodes", podcast.accessType)
            .filter { it.isNotBlank() }
            .joinToString(" • ")
        subtitle.textSize = 11f
        subtitle.setTextColor(Color.GRAY)
        subtitle.setPadding(0, dp(4), 0, 0)
        meta.addView(subtitle)
        // Zero width with weight 1 makes the text block take whatever width is left between the
        // 72dp artwork and the 36dp arrow.
        card.addView(meta, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val arrow = TextView(this)
        arrow.text = "›"
        arrow.textSize = 28f
        arrow.setTextColor(Color.WHITE)
        arrow.gravity = Gravity.CENTER
        card.addView(arrow, LinearLayout.LayoutParams(dp(36), dp(52)))

        card.setOnClickListener {
            val intent = Intent(this, PodcastActivity::class.java)
            // Passes both the title and the id to PodcastActivity.
            intent.putExtra("SEARCH_QUERY", podcast.title)
            intent.putExtra("PODCAST_ID", podcast.id)
            startActivity(intent)
        }

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = dp(10)
        content.addView(card, params)
    }

    /**
     * Checks run in this order: signed in, non-blank name, then no save already running. Only
     * after all three does the chain start, so the validation messages still appear while a save
     * is in flight.
     */
    private fun saveProfile() {
        val user = auth.currentUser
        if (user == null) {
            statusText.text = "Sign in to save your profile."
            return
        }

        // Trimmed before the blank check, so a name of only spaces is rejected.
        val name = nameEdit.text.toString().trim()
        if (name.isBlank()) {
            statusText.text = "Enter your profile name."
            return
        }
        if (profileSaveInProgress) return
        profileSaveInProgress = true

        statusText.text = "Saving profile details..."
        // A snapshot of the selection, so a photo picked during the save doesn't change what this
        // save uploads.
        val pendingImageUri = selectedImageUri
        val userUpdates = mutableMapOf<String, Any>(
            "displayName" to name,
            "displayNameLower" to name.lowercase(Locale.ROOT)
        )
        // Included only when the switch is enabled, which happens only after a successful load of
        // the stored value.
        if (memberSearchSwitch.isEnabled) userUpdates["discoverable"] = memberSearchSwitch.isChecked

        // The set below uses merge, so only displayName, displayNameLower and, once loaded,
        // discoverable are overwritten. Other fields such as photoUrl and mfahUserId are kept, and the document is
        // created if it does not exist.
        val userRef = db.collection("users").document(user.uid)

        // First save name/search setting.
        userRef.set(
            userUpdates,
            SetOptions.merge()
        )
            .addOnFailureListener { error ->
                profileSaveInProgress = false
                statusText.text = "Profile save failed: ${error.localizedMessage ?: error.javaClass.simpleName}"
            }
            .addOnSuccessListener {
                // If no image was selected, finish immediately after name/search save.
                if (pendingImageUri == null) {
                    profileSaveInProgress = false
                    statusText.text = "Profile details saved."
                    Toast.makeText(this, "Profile Updated", Toast.LENGTH_SHORT).show()

                    lifecycleScope.launch {
                        MFAHIdentitySync.syncIdentity()
                    }
                    return@addOnSuccessListener
                }

                // Upload image separately after the name/search save succeeds.
                val ref = storage.reference.child("profile_photos/${user.uid}/${UUID.randomUUID()}.jpg")

                // At this point the name is already stored, so every later failure message starts
                // with "Details saved".
                statusText.text = "Profile details saved. Uploading photo..."

                ref.putFile(pendingImageUri)
                    .addOnFailureListener { error ->
                        profileSaveInProgress = false
                        statusText.text = "Details saved, but photo upload failed: ${error.localizedMessage ?: error.javaClass.simpleName}"
                    }
                    .addOnSuccessListener {
                        // The download URL is requested only after the upload succeeds, because
                        // the object must exist first.
                        ref.downloadUrl
                            .addOnFailureListener { error ->
                                profileSaveInProgress = false
                                statusText.text = "Details saved, but photo URL failed: ${error.localizedMessage ?: error.javaClass.simpleName}"
                            }
                            .addOnSuccessListener { uri ->
                                userRef.update("photoUrl", uri.toString())
                                    .addOnFailureListener { error ->
                                        profileSaveInProgress = false
                                        statusText.text = "Details saved, but photo database save failed: ${error.localizedMessage ?: error.javaClass.simpleName}"
                                    }
                                    .addOnSuccessListener {
                                        // Source.SERVER skips the local cache, so the check below
                                        // confirms the write reached the backend; offline, this
                                        // read fails and the failure branch runs.
                                        userRef.get(Source.SERVER)
                                            .addOnFailureListener { error ->
                                                profileSaveInProgress = false
                                                statusText.text = "Photo written; server verification unavailable: ${error.localizedMessage ?: error.javaClass.simpleName}"
                                            }
                                            .addOnSuccessListener { doc ->
                                                profileSaveInProgress = false
                                                // Counts as saved only when the server copy holds
                                                // exactly the URL just uploaded.
                                                if (doc.getString("photoUrl") == uri.toString()) {
                                                    // Cleared only if the user hasn't picked another
                                                    // image since the save began, so a newer pick
                                                    // survives for the next save.
                                                    if (selectedImageUri == pendingImageUri) selectedImageUri = null
                                                    statusText.text = "Profile and photo saved."
                                                    Toast.makeText(this, "Profile photo saved", Toast.LENGTH_SHORT).show()

                                                    lifecycleScope.launch {
                                                        MFAHIdentitySync.syncIdentity()
                                                    }
                                                } else {
                                                    // selectedImageUri is kept on a mismatch, so a retry
                                                    // uploads the same photo again.
                                                    statusText.text = "Photo save verification failed. Please retry."
                                                }
                                            }
                                    }
                            }
                    }
            }
    }

    /**
     * Scales by screen density and truncates; at density 2.75, dp(24) = 66 and dp(75) = 206.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
