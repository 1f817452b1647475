/*
 * Lists the health states a playback source can have, from HEALTHY to INCOMPATIBLE, plus UNKNOWN.
 */
package com.raltefen.mediafabric

enum class MfahSourceHealth {
  HEALTHY,
  DEGRADED,
  AUTH_EXPIRED,
  UNREACHABLE,
  GONE,
  INCOMPATIBLE,
  UNKNOWN,
}
