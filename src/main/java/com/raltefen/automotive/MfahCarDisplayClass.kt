/*
 * Names four car display classes, from compact to extra wide.
 */
package com.raltefen.automotive

enum class MfahCarDisplayClass {
    COMPACT,
    STANDARD,
    WIDE,
    EXTRA_WIDE
}
