/*
 * An instrumentation that builds a Firebase and content report and returns it through finish with
 * result code 0. onCreate reads the legacy flag and calls start, which runs onStart on the
 * instrumentation's own thread. onStart blocks that thread with runBlocking while it awaits the
 * queries. Reels and podcasts are checked in separate try blocks, so a failure in one is stored as
 * an error string and the other still runs.
 */
package com.raltefen

import android.app.Instrumentation
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

class StabilityDeviceProbe : Instrumentation() {

    /**
     * True only when the "legacy" argument is exactly "true"; a null bundle or missing key gives
     * false.
     */
    private var legacy = false

    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        legacy = arguments?.getString("legacy") == "true"
        start()
    }

    override fun onStart() {
        val bundle = Bundle()
        runBlocking {
            val firestore = FirebaseFirestore.getInstance()
            val user = FirebaseAuth.getInstance().currentUser
            // The report reads, for example, "project=p authenticated=false anonymous=null" when
            // nobody is signed in.
            val firebase = "project=" + FirebaseApp.getInstance().options.projectId + " authenticated=" + (user != null) + " anonymous=" + user?.isAnonymous
            Log.i("MFAH_STABILITY", firebase)
            bundle.putString("firebase", firebase)
            try {
                // Source.SERVER skips the local cache, so reels_count reflects the backend at this
                // moment.
                val snapshot = firestore.collection("reels").orderBy("createdAt").get(Source.SERVER).await()
                bundle.putInt("reels_count", snapshot.size())
                for (document in snapshot.documents) {
                    // For each document, logs the keys whose values are null and the simple class
                    // name of every value.
                    Log.i("MFAH_STABILITY", "reels/${document.id} nullFields=${document.data?.filterValues { it == null }?.keys} fieldTypes=${document.data?.mapValues { it.value?.javaClass?.simpleName }}")
                    try {
                        // The mapped result is discarded; only a throw is logged, per document,
                        // and the loop continues.
                        if (legacy) document.toObject(Reel::class.java)?.copy(id = document.id)
                    } catch (error: Exception) {
                        Log.e("MFAH_STABILITY", "Original mapping failed reels/${document.id}", error)
                    }
                }
                // reels_count is already stored, so if the repository throws, the bundle holds
                // both the count and reels_error.
                bundle.putInt("reels_repository_count", ReelsRepository().getReels().size)
            } catch (error: Exception) {
                Log.e("MFAH_STABILITY", "Reels failed", error)
                bundle.putString("reels_error", "${error.javaClass.name}: ${error.message}")
            }
            try {
                bundle.putInt("podcasts_count", PodcastRepository().getPodcasts().size)
            } catch (error: Exception) {
                Log.e("MFAH_STABILITY", "Podcasts path=podcasts status=PUBLISHED order=createdAt DESC $firebase", error)
                bundle.putString("podcasts_error", "${error.javaClass.name}: ${error.message}")
            }
        }
        finish(0, bundle)
    }
}
