/*
 * Returns a callback taking a Peer, forwarded to this controller's requestMatch.
 */
package com.torralia.button

fun requestMatchAction(controller: AppController): (Peer) -> Unit = controller::requestMatch
