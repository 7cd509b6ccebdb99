/*
 * The kinds of decoded peer messages; UNKNOWN covers any unrecognized text.
 */
package com.torralia.button

enum class MessageType { SURRENDER, ACK, UNKNOWN }
