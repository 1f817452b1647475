/*
 * Lists the device surfaces that playback can target, from phones and TVs to in-car displays.
 */
package com.raltefen.mediafabric

enum class MfahSurface {
  PHONE,
  TABLET,
  ANDROID_AUTO,
  ANDROID_AUTOMOTIVE,
  TV,
  CAST,
  WEB,
  FUTURE_MFAH_VEHICLE,
}
