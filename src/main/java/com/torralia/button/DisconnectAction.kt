/*
 * Returns a no-argument callback that calls disconnect on this controller.
 */
package com.torralia.button

fun disconnectAction(controller: AppController): () -> Unit = controller::disconnect
