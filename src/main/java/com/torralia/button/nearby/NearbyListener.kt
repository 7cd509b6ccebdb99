/*
 * Callback contract through which the nearby layer reports peer list changes, match requests and
 * their outcomes, incoming messages and log lines.
 */
package com.torralia.button.nearby

import com.torralia.button.MessageType
import com.torralia.button.Peer

interface NearbyListener {
    fun onPeersChanged(peers: List<Peer>)
    fun onIncomingRequest(peer: Peer)
    fun onIncomingCanceled()
    fun onMatched(peer: Peer)
    fun onMatchEnded()
    fun onMatchFailed(reason: String)
    fun onMessage(type: MessageType, effectId: Int)
    fun onLog(message: String)
}
