/*
 * Returns a no-argument callback that calls editName on the captured controller.
 */
package com.torralia.button

fun editNameAction(controller: AppController): () -> Unit = controller::editName
