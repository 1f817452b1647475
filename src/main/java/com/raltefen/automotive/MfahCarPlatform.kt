/*
 * Names three car platforms plus an UNKNOWN value.
 */
package com.raltefen.automotive

enum class MfahCarPlatform {
    ANDROID_AUTO,
    ANDROID_AUTOMOTIVE,
    CARPLAY,
    UNKNOWN
}
