/*
 * Completes the future with the block's result, or with any Exception the block throws.
 */
package com.raltefen

import com.google.common.util.concurrent.SettableFuture

internal suspend fun <T> settleFuture(
    future: SettableFuture<T>,
    block: suspend () -> T
) {
    try {
        future.set(block())
    } catch (error: Exception) {
        future.setException(error)
    }
}
