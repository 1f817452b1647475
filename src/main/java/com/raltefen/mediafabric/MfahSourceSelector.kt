/*
 * A single-method interface, so a lambda can choose among the resolved sources and return either a
 * selection or a failure.
 */
package com.raltefen.mediafabric

fun interface MfahSourceSelector {
  fun select(
    manifest: MfahPlaybackManifest,
    capabilities: MfahDeviceCapabilities,
    resolvedSources: List<MfahPlaybackSource>,
  ): MfahSelectionResult
}
