/*
 * Binds the given controller's acceptIncoming into a no-argument callback for later invocation.
 */
package com.torralia.button

fun acceptIncomingAction(controller: AppController): () -> Unit = controller::acceptIncoming
