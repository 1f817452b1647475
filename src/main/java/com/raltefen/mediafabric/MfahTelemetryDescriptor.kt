/*
 * Carries a telemetry session id; equality and copy come from the data class.
 */
package com.raltefen.mediafabric

data class MfahTelemetryDescriptor(
  val telemetrySessionId: String,
)
