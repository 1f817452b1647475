/*
 * Lists the streaming and delivery formats a playback source may use, plus UNKNOWN.
 */
package com.raltefen.mediafabric

enum class MfahSourceType {
  HLS,
  DASH,
  PROGRESSIVE,
  RTSP,
  SMOOTH_STREAMING,
  UNKNOWN,
}
