package com.raltefen

import android.os.Process
import androidx.media3.common.C
import androidx.media3.session.MediaSession

internal fun MfahPlaybackService.applyTrackSelection(controller: MediaSession.ControllerInfo) {
    val player = exoPlayer ?: return
    // Video tracks stay enabled only for this app's own controller, and on an
    // automotive device only while the vehicle is parked. Every other
    // controller, and a moving vehicle, gets the video track type disabled.
    val constrain =
        controller.uid != Process.myUid() || (automotiveDevice && !vehicleParked)
    // The parameters are rebuilt from the current ones, so only the video flag changes and every
    // other selection setting carries over.
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, constrain)
        .build()
}
