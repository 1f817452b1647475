/*
 * Authorization outcome: either allowed, optionally with credentials, or refused with a failure.
 */
package com.raltefen.mediafabric

sealed class MfahAuthorizationResult {
    data class Authorized(val authorization: MfahAuthorization? = null) : MfahAuthorizationResult()
    data class Denied(val failure: MfahPlaybackFailure) : MfahAuthorizationResult()
}
