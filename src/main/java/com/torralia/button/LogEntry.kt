/*
 * An immutable log line that pairs a numeric id with time text and a message.
 */
package com.torralia.button

data class LogEntry(val id: Long, val time: String, val message: String)
