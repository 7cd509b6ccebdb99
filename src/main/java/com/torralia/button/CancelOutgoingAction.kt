/*
 * Binds cancelOutgoing on the given controller instance, returning a parameterless callback.
 */
package com.torralia.button

fun cancelOutgoingAction(controller: AppController): () -> Unit = controller::cancelOutgoing
