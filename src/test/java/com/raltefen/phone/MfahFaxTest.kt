/*
 * Tests MfahFaxActivity's send flow. `send` opens the new-fax dialog and asks for a file. It feeds
 * the picker's result back through the activity's own onActivityResult, enters a recipient and
 * confirms. The test sends the same PDF twice: first with no line on record, which must be
 * refused, then after giving the member an active efax_standard line in PhoneLinesApi, when the
 * fax must be queued and its upload appear under the member's faxes folder.
 */
package com.raltefen.phone

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.raltefen.MfahFaxActivity
import com.raltefen.TestApp
import com.raltefen.phone.PhoneKit.waitToast
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.PhoneLinesApi
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MfahFaxTest {
    private fun send(fax: MfahFaxActivity, file: File) {
        PhoneKit.find(fax, "SEND NEW FAX").performClick()
        // The send dialog is the latest AlertDialog, and its fields are found inside its own
        // window.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        PhoneKit.text(dialog.window!!.decorView, "SELECT PDF OR IMAGE")!!.performClick()
        // Reading the started intent for result yields the request code the activity chose, which
        // is handed back unchanged so the result is matched to the pick.
        val pick = shadowOf(fax).nextStartedActivityForResult
        // The picker's answer, delivered the way the system does (receiveResult does not reach onActivityResult here).
        MfahFaxActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(fax, pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("File selected", ShadowToast.getTextOfLatestToast())
        // The recipient field is found by its hint and gets a ten-digit number.
        PhoneKit.text(dialog.window!!.decorView, "Recipient Fax Number")!!.setText("8165550199")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun faxUploadsTheDocumentAndIsQueuedOnlyFromAnEfaxLine() {
        TestApp.start()
        val uid = PhoneKit.signIn()
        val fax = Robolectric.buildActivity(MfahFaxActivity::class.java).setup().get()
        assertTrue(PhoneKit.shows(fax, "No faxes received yet."))
        // A small file in the cache directory beginning with a PDF header serves as the document.
        val doc = File(fax.cacheDir, "contract.pdf").apply { writeText("%PDF-1.4 test") }

        send(fax, doc)
        // With no line on record the send must fail, naming the eFax line requirement.
        waitToast("Fax failed: An active MFAH eFax line is required to send faxes.")

        // An active efax_standard line is recorded for this member under their uid.
        PhoneLinesApi.lines[uid] = mutableListOf(JSONObject().put("id", "l1").put("phoneNumber", "+18005550202").put("plan", "efax_standard").put("status", "active"))
        send(fax, doc)
        waitToast("Fax queued successfully")
        // The upload must leave a file under filesDir/firebase-storage whose path contains
        // faxes/<uid>/.
        assertTrue(File(fax.filesDir, "firebase-storage").walk().any { it.isFile && it.path.contains("faxes/$uid/") })
    }
}
