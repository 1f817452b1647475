/*
 * Runs as an instrumentation that opens CreatorStudioActivity once per content kind, reads every
 * TextView's text and checks that the required policy, certification, description, contact and
 * rating labels are present and that no playback URL label is shown. onCreate calls start(), which
 * runs onStart on a separate instrumentation thread. Each kind yields one JSON row marked
 * PASS_FORM_STRUCTURE or FAIL, and a failure in one kind does not stop the rest. The rows are
 * saved to the app's files directory, and the run finishes with code 0 and a summary, or with code
 * 1.
 */
package com.raltefen

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class CreatorStudioDeviceProbe : Instrumentation() {
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        start()
    }

    /**
     * Flattens the tree depth-first with each parent before its children, so a layout with one
     * child gives [layout, child]; it is only called inside runOnMainSync.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { i -> views(v.getChildAt(i)) } else emptyList()

    override fun onStart() {
        val results = JSONArray()
        try {
            // Without a signed-in user no form is opened and the outer catch ends the run with
            // code 1.
            if (FirebaseAuth.getInstance().currentUser == null) {
                throw IllegalStateException("SIGN_IN_REQUIRED_FOR_FORM_QA")
            }
            listOf("REEL","PODCAST_SHOW","PODCAST_EPISODE","MOVIE","SITCOM","MICRODRAMA","SEASON","EPISODE","COMMERCIAL").forEach { kind ->
                var activity: Activity? = null
                var labels = emptyList<String>()
                val row = JSONObject().put("kind", kind)
                try {
                    // NEW_TASK is needed because the target context is not an activity;
                    // startActivitySync returns the launched activity.
                    activity = startActivitySync(Intent(targetContext, CreatorStudioActivity::class.java)
                        .putExtra("kind", kind)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    // The fixed pause and the idle wait give the form time to build before the
                    // labels are read.
                    Thread.sleep(2000)
                    waitForIdleSync()
                    // Buttons extend TextView, so their text is included too; labels is assigned
                    // on the main thread and read here after the call returns.
                    runOnMainSync { labels = views(activity!!.window.decorView).filterIsInstance<TextView>().map { it.text.toString() } }
                    if ("MFAH does not accept pornography, XXX videos, or content primarily created for explicit sexual gratification." !in labels) {
                        throw IllegalStateException("Content policy missing")
                    }
                    if ("I confirm that I own or control the rights necessary to submit and distribute this content through MFAH, that the information supplied is accurate, and that this submission complies with MFAH content requirements." !in labels) {
                        throw IllegalStateException("Certification missing")
                    }
                    if ("Description / synopsis" !in labels) throw IllegalStateException("Description missing")
                    // REEL skips this check, which matches requiredContact being false in its row.
                    if (kind != "REEL" && "CONTACT EMAIL ADDRESS — REQUIRED (private)" !in labels) {
                        throw IllegalStateException("Visible required email missing")
                    }
                    if (kind in listOf("MOVIE","SITCOM","MICRODRAMA","EPISODE")) {
                        if (labels.none { it.startsWith("Creator-supplied rating") }) throw IllegalStateException("Rating provenance missing")
                    }
                    // The match ignores case, so "playback url" also fails the form.
                    if (labels.any { it.contains("Playback URL", ignoreCase = true) }) {
                        throw IllegalStateException("Technical source entry must not be exposed")
                    }
                    // For REEL the picker step below can still fail, and the catch then overwrites
                    // result with FAIL.
                    row.put("result", "PASS_FORM_STRUCTURE")
                        .put("requiredContact", kind != "REEL")
                        .put("description", true)
                        .put("certification", true)
                    if (kind == "REEL") {
                        // Open the system media picker, check it is in front, then back out without selecting.
                        Thread.sleep(16000)
                        var clicked = false
                        runOnMainSync {
                            clicked = views(activity!!.window.decorView)
                                .filterIsInstance<Button>()
                                .firstOrNull { it.text.toString().startsWith("Select media file") }
                                ?.performClick() == true
                        }
                        if (!clicked) throw IllegalStateException("Media picker button missing")
                        Thread.sleep(2000)
                        // A null root window gives an empty name, which fails the check below.
                        val pkg = uiAutomation.rootInActiveWindow?.packageName?.toString().orEmpty()
                        if (!pkg.contains("documentsui", ignoreCase = true)) {
                            throw IllegalStateException("System file picker not foreground: $pkg")
                        }
                        row.put("systemPicker", pkg).put("selectedMedia", false)
                        // Backing out leaves the picker without a selection, which matches
                        // selectedMedia false.
                        sendKeyDownUpSync(KeyEvent.KEYCODE_BACK)
                    }
                } catch (e: Exception) {
                    row.put("result", "FAIL").put("error", e.message)
                } finally {
                    // This runs after a failure too; activity stays null if the launch itself
                    // threw.
                    runOnMainSync { activity?.finish() }
                }
                results.put(row)
            }
            // The output holds one row per kind, nine in all, indented by two spaces.
            File(targetContext.filesDir, "creator-studio-ui-qa.json").writeText(results.toString(2))
            finish(0, Bundle().apply {
                putInt("forms", results.length())
                putString("approval", "BLOCKED — DESIGNATED MFAH TEST-ADMIN ACCOUNT REQUIRED")
                putString("publishing", "BLOCKED — AUTHORIZED MFAH TEST MEDIA REQUIRED")
            })
        } catch (e: Exception) {
            // Reached when sign-in is missing or the file write throws.
            finish(1, Bundle().apply { putString("error", e.message) })
        }
    }
}
