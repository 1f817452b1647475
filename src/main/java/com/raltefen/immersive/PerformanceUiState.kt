/*
 * Holds everything the performance screen renders: the surface, the current phase, an optional
 * event with its countdown, which panels show, and any error.
 */
package com.raltefen.immersive

internal data class PerformanceUiState(
    val surface: PerformanceSurface,
    val phase: PerformancePhase = PerformancePhase.STANDBY,
    val event: PerformanceEvent? = null,
    val countdownSeconds: Long? = null,
    val showPlayer: Boolean = false,
    val showStandby: Boolean = true,
    val errorMessage: String? = null,
)
