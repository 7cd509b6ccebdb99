/*
 * Binds rejectIncoming on the given controller into a parameterless callback function.
 */
package com.torralia.button

fun rejectIncomingAction(controller: AppController): () -> Unit = controller::rejectIncoming
