/*
 * Checks the catalogue store and the media fabric engine. The first test refreshes the store,
 * waits for it to finish and checks every section title, the album details and some rows'
 * contents. It then confirms the state was written to a JSON file in the files dir, wipes the
 * in-memory state and restores it from that file. The second test runs the engine alone: a direct
 * https audio URL becomes a Media3 item and an ftp URL is rejected. A movie is refused only when
 * the capability provider reports the driver's front surface with the vehicle moving.
 */
package com.raltefen.catalog

import com.raltefen.CatalogStore
import com.raltefen.mediafabric.LocalCatalogManifestRepository
import com.raltefen.mediafabric.MfahContentKind
import com.raltefen.mediafabric.MfahDefaultCapabilityProvider
import com.raltefen.mediafabric.MfahFabricMedia3Adapter
import com.raltefen.mediafabric.MfahFabricResult
import com.raltefen.mediafabric.MfahMediaFabricEngine
import com.raltefen.mediafabric.MfahPlaybackRequest
import com.raltefen.mediafabric.MfahVehicleSurface
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogStoreTest {
    @Test
    fun refreshLoadsEveryRowAndTheDiskCacheBringsItBack() {
        // startApp comes first so the client's request pacing sees a clock ahead of earlier tests;
        // settleCatalog then waits until the refresh reports Complete.
        startApp()
        val app = RuntimeEnvironment.getApplication()
        CatalogStore.initialize(app)
        CatalogStore.refresh()
        settleCatalog()
        val state = CatalogStore.state.value
        // The errors are the failure message, so a failed row is named in the report.
        assertTrue(state.errors.toString(), state.errors.isEmpty())
        // Titles are de-duplicated and sorted, so the check depends neither on section order nor
        // on a title appearing in more than one section.
        assertEquals(listOf("Classical artists", "Discover artists", "Featured albums", "Latest tracks", "New releases", "Songs by Genre", "Songs by Mood", "Stations", "Top albums"),
            state.sections.mapNotNull { it.title }.distinct().sorted())
        assertEquals(setOf(10, 11, 12, 13), state.details.keys)
        val stations = state.sections.single { it.title == "Stations" }
        assertEquals(listOf("Morning Drive", "Late Night"), stations.playlists!!.map { it.title })
        // Compared as a set, so the order in which the stations' tracks are listed does not
        // matter.
        assertEquals(setOf(101, 111, 131, 102, 112, 132), stations.tracks!!.map { it.id }.toSet())
        assertEquals(listOf("Classical", "Pop", "Rock"), state.sections.single { it.title == "Songs by Genre" }.playlists!!.map { it.title })
        assertEquals(listOf("Orchestra Verde"), state.sections.single { it.title == "Classical artists" }.artists!!.map { it.name })

        val file = File(app.filesDir, "mfah_catalog_v1.json")
        // One second of main clock runs before the existence check; the cache file is expected
        // only once that time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(file.exists())
        // The state is reset to defaults, so the restore below is the only source of the values
        // compared next.
        CatalogStore.mutable.update { CatalogStore.State() }
        runBlocking { CatalogStore.restoreCache() }
        assertEquals(state.sections.size, CatalogStore.state.value.sections.size)
        assertEquals(state.details, CatalogStore.state.value.details)
    }

    @Test
    fun fabricPlansDirectSourcesAndKeepsVideoFromAMovingDriver() = runBlocking {
        val request = MfahPlaybackRequest(mediaId = "track:10:101", title = "Lantern Song", url = "https://media.example/a.mp3", mimeTypeHint = "audio/mpeg", contentKind = MfahContentKind.AUDIO)
        val ready = MfahMediaFabricEngine().prepare(request) as MfahFabricResult.Ready
        val item = MfahFabricMedia3Adapter.createMediaItem(ready.plan)
        assertEquals("track:10:101", item.mediaId)
        assertEquals("https://media.example/a.mp3", item.localConfiguration!!.uri.toString())

        // Only the URL scheme differs from the request above, and that alone gives
        // SOURCE_INCOMPATIBLE.
        val page = MfahMediaFabricEngine().prepare(request.copy(url = "ftp://media.example/a.mp3")) as MfahFabricResult.Failure
        assertEquals("SOURCE_INCOMPATIBLE", page.error.code)
        val film = request.copy(url = "https://media.example/f.mp4", mimeTypeHint = "video/mp4", contentKind = MfahContentKind.MOVIE)
        val driving = MfahMediaFabricEngine(LocalCatalogManifestRepository(), capabilityProvider = MfahDefaultCapabilityProvider(vehicleSurface = MfahVehicleSurface.DRIVER_FRONT, vehicleMoving = true))
        assertEquals("SURFACE_NOT_ALLOWED", (driving.prepare(film) as MfahFabricResult.Failure).error.code)
        // The same movie request passes with the default engine, so the refusal above comes from
        // the moving-driver surface.
        assertTrue(MfahMediaFabricEngine().prepare(film) is MfahFabricResult.Ready)
    }
}
