/*
 * Pairs a connection endpoint ID with the display name of that peer.
 */
package com.torralia.button

data class Peer(val endpointId: String, val name: String)
