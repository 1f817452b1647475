package com.raltefen.immersive

// The surface, phase and event that PerformanceUiState describes; only what it names.
internal enum class PerformanceSurface

internal enum class PerformancePhase { STANDBY }

internal class PerformanceEvent
