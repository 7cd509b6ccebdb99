/*
 * Send progress: not sending, sending, or acknowledged by the peer.
 */
package com.torralia.button

enum class SendState { IDLE, SENDING, ACKED }
