/*
 * Walks the creator studio screen through its flows against Firebase auth, Firestore and Storage.
 * The flows covered are the dashboard's sign-in gating, saving a draft and the checks before
 * submit. They also cover uploading a reel and submitting it, publishing, unpublishing and
 * revising an approved movie, listing only the member's own agreements and accepting one, and an
 * admin's review and preview of queued items. Each test signs in or starts the app, opens the
 * screen with string intent extras, and seeds documents where it needs them. After every click it
 * settles until the screen is no longer busy, then reads the status line, the visible texts or the
 * stored documents. Confirmations are answered through the latest alert dialog.
 */
package com.raltefen.creator

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.raltefen.CatalogPlaybackActivity
import com.raltefen.CreatorSubmissionSchema
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CreatorStudioTest {
    /**
     * Presses the positive button of the most recently shown dialog; call it straight after the
     * click that opens a confirmation.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun dashboardOffersModerationOnlyToAdmins() {
        TestApp.start()
        // Before sign-in the screen offers only the sign-in prompt.
        assertTrue("Sign in with your Kestrel account to create and manage private submissions." in texts(studio()))
        signIn("maker@example.com")
        val member = studio()
        settle { !member.busy }
        assertEquals("Signed in as Kestrel creator", member.status.text.toString())
        assertTrue("Upload a Reel" in texts(member) && "Kestrel moderation queue" !in texts(member))
        // The admin claim is set on the signed-in account after the member screen was built; the
        // moderation entry is then checked on a newly opened screen.
        FirebaseAuth.getInstance().accounts["maker@example.com"]!!.customClaims["mfahAdmin"] = true
        val admin = studio()
        settle { !admin.busy }
        assertTrue("Kestrel moderation queue" in texts(admin))
    }

    @Test
    fun savePrivateDraftStoresOwnedDraft() {
        val uid = signIn("maker@example.com")
        // The kind extra picks the form; a MOVIE form shows the policy and the certification text.
        val a = studio("kind" to "MOVIE")
        settle { !a.busy }
        assertTrue(CreatorSubmissionSchema.POLICY in texts(a) && CreatorSubmissionSchema.CERTIFICATION in texts(a))
        field(a, "Title").setText("Night Run")
        click(a, "Save private draft")
        settle { !a.busy }
        assertEquals("Private draft saved.", a.status.text.toString())
        // The save sets submissionId, which is the id of the stored document.
        val saved = doc("creatorSubmissions/${a.submissionId}")!!
        // The draft is stored with DRAFT status, the signed-in uid as owner and the kind from the
        // extra.
        assertEquals(listOf("DRAFT", uid, "MOVIE"), listOf(saved["status"], saved["ownerUid"], saved["kind"]))
        assertEquals("Night Run", (saved["metadata"] as Map<*, *>)["title"])
        click(a, "My Content")
        settle { !a.busy }
        // My Content lists the draft by its status and a line made of title and kind.
        assertTrue("DRAFT" in texts(a) && "Night Run • MOVIE" in texts(a))
    }

    @Test
    fun submitNeedsCertificationAndContactEmail() {
        signIn("maker@example.com")
        val a = studio("kind" to "MOVIE")
        settle { !a.busy }
        // Certification is checked before the contact email: the first submit fails on it, and
        // once it is ticked the missing email stops the second. Neither attempt creates a
        // submission id.
        click(a, "Submit for processing and Kestrel review")
        settle { !a.busy }
        assertEquals("Rights certification is required.", a.status.text.toString())
        check(a, CreatorSubmissionSchema.CERTIFICATION)
        click(a, "Submit for processing and Kestrel review")
        settle { !a.busy }
        assertEquals("Enter a valid contact email.", a.status.text.toString())
        assertNull(a.submissionId)
    }

    @Test
    fun uploadReelThenSubmitForReview() {
        signIn("maker@example.com")
        val a = studio("kind" to "REEL")
        settle { !a.busy }
        field(a, "Title").setText("Skate")
        click(a, "Select media file")
        // pick must follow the Select click, because it answers the picker request that click
        // started; the 4096 bytes are the file's content.
        pick(a, "skate.mp4", "video/mp4", ByteArray(4096) { it.toByte() })
        settle { !a.busy }
        // The upload creates the document in UPLOADING status, with the picked name stored under
        // assets.media.
        assertEquals("media uploaded. Submit when all required files and fields are ready.", a.status.text.toString())
        val path = "creatorSubmissions/${a.submissionId}"
        val uploaded = doc(path)!!
        assertEquals("UPLOADING", uploaded["status"])
        assertEquals("skate.mp4", ((uploaded["assets"] as Map<*, *>)["media"] as Map<*, *>)["uploadedName"])
        check(a, CreatorSubmissionSchema.CERTIFICATION)
        click(a, "Submit for processing and Kestrel review")
        settle { !a.busy }
        assertTrue("Status: UNDER_REVIEW" in texts(a))
        val submitted = doc(path)!!
        assertEquals("UNDER_REVIEW", submitted["status"])
        // Submitting records the policy version the member accepted.
        assertEquals(CreatorSubmissionSchema.POLICY_VERSION, (submitted["policyAcceptance"] as Map<*, *>)["version"])
    }

    @Test
    fun publishUnpublishAndReviseApprovedMovie() {
        val uid = signIn("maker@example.com")
        // Seeds an approved movie owned by the member with rights verified; the screen is opened
        // on it through the submissionId extra.
        put("creatorSubmissions/s1", mapOf("ownerUid" to uid, "creatorId" to uid, "submissionId" to "s1", "kind" to "MOVIE",
            "status" to "APPROVED", "rightsVerified" to true, "metadata" to mapOf("title" to "Night Run")))
        val a = studio("submissionId" to "s1")
        settle { !a.busy }
        click(a, "Publish / schedule approved content")
        settle { !a.busy }
        assertEquals("PUBLISHED", a.status.text.toString())
        // Publishing writes a creatorCinema document under the same id, with a numeric id and
        // isPublished set to true.
        assertEquals(listOf(1_000_001L, true), doc("creatorCinema/s1")!!.let { listOf(it["id"], it["isPublished"]) })
        // A second screen on the same submission is used for unpublishing and revising.
        val b = studio("submissionId" to "s1")
        settle { !b.busy }
        click(b, "Unpublish")
        settle { !b.busy }
        assertEquals("Unpublished.", b.status.text.toString())
        assertEquals(false, doc("creatorCinema/s1")!!["isPublished"])
        // Revising asks for confirmation, returns the stored submission to DRAFT and shows the
        // draft form again.
        click(b, "Edit / revise submission")
        confirm()
        settle { !b.busy }
        assertTrue("Status: DRAFT" in texts(b) && "Save private draft" in texts(b))
        assertEquals("DRAFT", doc("creatorSubmissions/s1")!!["status"])
    }

    @Test
    fun recordsListOwnRowsAndAcceptOfferedAgreement() {
        val uid = signIn("maker@example.com")
        put("creatorAgreements/a1", mapOf("creatorId" to uid, "status" to "OFFERED", "version" to 3L))
        // a2 belongs to another creator and must not be listed, so the count below is 1.
        put("creatorAgreements/a2", mapOf("creatorId" to "someone-else", "status" to "OFFERED", "version" to 1L))
        val a = studio()
        settle { !a.busy }
        click(a, "Distribution agreements")
        settle { !a.busy }
        assertEquals("1 records", a.status.text.toString())
        // The accept button names the offered agreement's version.
        click(a, "Accept agreement version 3")
        confirm()
        settle { !a.busy }
        assertEquals("Agreement accepted.", a.status.text.toString())
        assertEquals("ACCEPTED", doc("creatorAgreements/a1")!!["status"])
        // Back to the dashboard before opening Payouts; with no payout documents, the status line
        // says so.
        click(a, "Creator Studio")
        settle { !a.busy }
        click(a, "Payouts")
        settle { !a.busy }
        assertEquals("No Payouts records are available. Only recorded backend activity appears here.", a.status.text.toString())
    }

    @Test
    fun adminReviewsQueuedSubmission() {
        // admin = true sets the admin claim before the screen opens, so the moderation queue is
        // offered.
        signIn("admin@example.com", admin = true)
        put("creatorSubmissions/s2", mapOf("ownerUid" to "maker", "creatorId" to "maker", "submissionId" to "s2", "kind" to "MOVIE",
            "status" to "UNDER_REVIEW", "metadata" to mapOf("title" to "Night Run")))
        val a = studio()
        settle { !a.busy }
        click(a, "Kestrel moderation queue")
        settle { !a.busy }
        assertEquals("1 submissions", a.status.text.toString())
        // Picking the queue entry opens its review controls. The first APPROVED click fails
        // because approval needs the rights basis and both checkboxes.
        click(a, "Night Run • MOVIE")
        click(a, "APPROVED")
        settle { !a.busy }
        assertEquals("Approval needs the policy review, verified rights and the rights basis.", a.status.text.toString())
        field(a, "Verified rights basis").setText("Signed licence from the studio")
        check(a, "I reviewed all content against Kestrel policy")
        check(a, "I verified the distribution rights")
        click(a, "APPROVED")
        settle { !a.busy }
        assertEquals("APPROVED", a.status.text.toString())
        val reviewed = doc("creatorSubmissions/s2")!!
        // Approval sets rightsVerified, leaves ratingVerified false and records a non-blank
        // reviewer.
        assertEquals(listOf("APPROVED", true, false), listOf(reviewed["status"], reviewed["rightsVerified"], reviewed["ratingVerified"]))
        assertFalse(reviewed["reviewedBy"].toString().isBlank())
    }

    @Test
    fun adminPreviewsImageInDialogAndMediaInPlayer() {
        signIn("admin@example.com", admin = true)
        // The files are stored first, so the asset entries seeded below point at objects that
        // exist in the uploads bucket.
        store("creator/maker/s3/artwork/poster.png", ByteArray(64))
        store("creator/maker/s3/media/film.mp4", ByteArray(64))
        fun asset(role: String, name: String, mime: String) =
            mapOf("bucket" to "mfah-creator-uploads", "path" to "creator/maker/s3/$role/$name", "mime" to mime, "size" to 64L)
        put("creatorSubmissions/s3", mapOf("ownerUid" to "maker", "submissionId" to "s3", "kind" to "MOVIE", "status" to "UNDER_REVIEW",
            "metadata" to mapOf("title" to "Poster"), "assets" to mapOf("artwork" to asset("artwork", "poster.png", "image/png"), "media" to asset("media", "film.mp4", "video/mp4"))))
        val a = studio()
        settle { !a.busy }
        click(a, "Kestrel moderation queue")
        settle { !a.busy }
        click(a, "Poster • MOVIE")
        click(a, "Review artwork")
        settle { !a.busy }
        // The image artwork opens in a dialog, while the video media starts the playback screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        click(a, "Review media")
        settle { !a.busy }
        assertEquals(CatalogPlaybackActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
