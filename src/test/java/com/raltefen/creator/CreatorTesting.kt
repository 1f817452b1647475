/*
 * Helpers for the creator studio tests. They sign a member in, open the studio screen with string
 * extras and find views by their text in the window's view tree. They also read and write
 * Firestore documents by path and put files into the uploads bucket, waiting each time until the
 * asynchronous call reports success. The file picker is answered through a ContentProvider under a
 * fixed authority together with input-stream suppliers on the shadow content resolver. That lets
 * the screen both query a picked file's name and size and read its bytes. Text lookups take the
 * first match in a parent-before-children walk of the view tree.
 */
package com.raltefen.creator

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.raltefen.CreatorStudioActivity
import com.raltefen.TestApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/** Runs main-thread work until [done] holds (up to 20 s); the creator backend answers on other threads. */
fun settle(done: () -> Boolean) { TestApp.idle(); TestApp.settle(20, 0, done = done) }

/** Starts the app's services and signs in a new member ([admin] sets the mfahAdmin claim); returns the uid. */
fun signIn(email: String, admin: Boolean = false): String {
    // Sign-up is asynchronous; idle runs its pending work so currentUser is set before its uid is
    // read. The admin claim is set on the account the auth object keeps for that email.
    TestApp.start()
    val auth = FirebaseAuth.getInstance()
    auth.createUserWithEmailAndPassword(email, "secret-pass")
    TestApp.idle()
    if (admin) auth.accounts[email]!!.customClaims["mfahAdmin"] = true
    return auth.currentUser!!.uid
}

fun studio(vararg extras: Pair<String, String>): CreatorStudioActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), CreatorStudioActivity::class.java)
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    // setup runs the screen through create, start and resume, so its views exist when the helpers
    // search them.
    return Robolectric.buildActivity(CreatorStudioActivity::class.java, intent).setup().get()
}

/**
 * Lists the view and all its descendants with each parent before its children, which is the order
 * in which click, field and check search.
 */
fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Matches the exact text; buttons and checkboxes are TextViews too. first throws
 * NoSuchElementException when no view carries that text.
 */
fun click(a: Activity, text: String) = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

/** The text field following the caption [caption]. */
fun field(a: Activity, caption: String): EditText {
    val all = views(a.window.decorView)
    // Takes the first EditText at or after the caption in tree order. If no caption matches,
    // indexOfFirst gives -1 and drop(-1) throws IllegalArgumentException.
    return all.drop(all.indexOfFirst { it is TextView && it.text.toString() == caption }).filterIsInstance<EditText>().first()
}

/**
 * Sets the box's state directly, without a click.
 */
fun check(a: Activity, text: String) { views(a.window.decorView).filterIsInstance<CheckBox>().first { it.text.toString() == text }.isChecked = true }

/**
 * Splits the path at its last slash into collection and document id, so creatorSubmissions/s1
 * gives collection creatorSubmissions and document s1.
 */
fun ref(path: String) = FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

fun doc(path: String): Map<String, Any?>? {
    var data: Map<String, Any?>? = null
    var done = false
    // Only the success listener sets done, and settle waits for it. A missing document's data is
    // null, so doc returns null.
    ref(path).get().addOnSuccessListener { data = it.data; done = true }
    settle { done }
    return data
}

fun put(path: String, data: Map<String, Any?>) {
    var done = false
    ref(path).set(data).addOnSuccessListener { done = true }
    settle { done }
}

/** Puts [bytes] into the Storage stand-in at [path] of the creator uploads bucket, as an upload would. */
fun store(path: String, bytes: ByteArray) {
    // The URI's last segment is the file name; the upload reads the bytes from the supplier
    // registered on the shadow resolver.
    val uri = Uri.parse("content://${PickedFiles.AUTHORITY}/${path.substringAfterLast('/')}")
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    var done = false
    // Targets the Storage instance for the named gs bucket and the given object path.
    FirebaseStorage.getInstance("gs://mfah-creator-uploads").reference.child(path).putFile(uri).addOnSuccessListener { done = true }
    settle { done }
}

/** Answers the form's document picker with [bytes] as a picked file named [name]. */
fun pick(a: CreatorStudioActivity, name: String, mime: String, bytes: ByteArray) {
    // The file is registered twice: in PickedFiles for its type, name and size, and as a stream
    // for its bytes.
    val uri = Uri.parse("content://${PickedFiles.AUTHORITY}/$name")
    PickedFiles.files[name] = Triple(mime, bytes, bytes.size.toLong())
    Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    val request = shadowOf(a).nextStartedActivityForResult
    // The screen's last request for a result must be the ACTION_OPEN_DOCUMENT picker; otherwise
    // check throws IllegalStateException "no picker".
    check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "no picker" }
    // Delivers RESULT_OK with the picked URI as the result data, as the system picker would.
    shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** The documents the picker offers: name -> (type, bytes, size). */
class PickedFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.raltefen.creator.picked"
        /**
         * Shared by every provider instance across tests; a name added by pick stays until
         * replaced.
         */
        val files = HashMap<String, Triple<String, ByteArray, Long>>()
    }

    override fun onCreate() = true
    /**
     * Files are looked up by the URI's last segment; an unknown name gives a null type and an
     * empty cursor.
     */
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    /**
     * Answers with only the display name and size columns that OpenableColumns defines, in one
     * row.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            files[uri.lastPathSegment]?.let { addRow(arrayOf<Any>(uri.lastPathSegment!!, it.third)) }
        }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
