/*
 * Encodes and decodes plain-text peer messages of the form "SURRENDER:<effect id>" and "ACK".
 */
package com.torralia.button

object Protocol {

    fun encodeSurrender(effectId: Int): ByteArray =
        "SURRENDER:${Effect.sanitize(effectId)}".toByteArray()

    fun encodeAck(): ByteArray = "ACK".toByteArray()

    internal fun decode(bytes: ByteArray): Decoded {
        val text = String(bytes).trim()
        return when {
            // A missing or non-numeric ID after the colon falls back to effect 1, and out-of-range
            // IDs are clamped to 1, so "SURRENDER:9" decodes as 1.
            text.startsWith("SURRENDER") -> Decoded(
                MessageType.SURRENDER,
                Effect.sanitize(text.substringAfter(':', "").toIntOrNull() ?: Effect.MIN),
            )
            text == "ACK" -> Decoded(MessageType.ACK)
            else -> Decoded(MessageType.UNKNOWN)
        }
    }
}
