package com.raltefen

object MFAHCallTeardownDecision {
    enum class Action { RELEASE_SESSION, RETAIN_SESSION }

    data class Input(
        val callEnding: Boolean,
        val terminalSeen: Boolean,
        val changingConfigurations: Boolean,
        val independentOwnerReady: Boolean
    )

    fun decide(input: Input): Action {
        /**
         * A call ending or a terminal state always releases, even when an independent owner is
         * ready.
         */
        if (input.callEnding || input.terminalSeen) return Action.RELEASE_SESSION
        // The session is kept only while an independent owner is ready for it.
        if (input.independentOwnerReady) {
            return Action.RETAIN_SESSION
        }
        return Action.RELEASE_SESSION
    }
}
