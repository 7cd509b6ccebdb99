/*
 * Immutable snapshot of what the screen shows: discovered peers, pending requests, match and send
 * status, logs and effect choices.
 */
package com.torralia.button

/**
 * Every field has a default, so UiState() is the starting state: all of Effect.ALL enabled and no
 * request pending.
 */
data class UiState(
    val myName: String = "",
    val screen: ScreenMode = ScreenMode.DISCOVERY,
    val peers: List<Peer> = emptyList(),
    val incomingRequest: Peer? = null,
    val outgoingRequest: Peer? = null,
    val matchedPeerName: String = "",
    val sendState: SendState = SendState.IDLE,
    val matchFailedMessage: String? = null,
    val isRefreshing: Boolean = false,
    val isLandscape: Boolean = false,
    val enabledEffects: Set<Int> = Effect.ALL.toSet(),
    val logs: List<LogEntry> = emptyList(),
    val receivedEffectId: Int = Effect.MIN,
    val sentEffectId: Int = 0
)
