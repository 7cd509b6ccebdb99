/*
 * Checks the rules the jobs rely on. First come the pure helpers, Protocol and Effect, and the two
 * stores, each with fixed inputs. Then come the match and surrender rules, played with two or
 * three AppControllers over the in-process Nearby client. The stores are built on the Robolectric
 * application, so a value set through one store instance is read back by a new one within the same
 * test.
 */
package com.torralia.button

import com.torralia.button.Screen.advance
import com.torralia.button.Screen.match
import com.torralia.button.Screen.player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on, each where a fault would show. */
class RulesTest : AppTest() {
    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun protocolEncodesAndDecodesMessages() {
        assertEquals(Decoded(MessageType.SURRENDER, 7), Protocol.decode(Protocol.encodeSurrender(7)))
        // The surrender number is sanitized like an effect id on both sides. 9 is encoded as 1,
        // "SURRENDER:9" decodes to 1, and a missing number also decodes to 1.
        assertEquals("SURRENDER:1", String(Protocol.encodeSurrender(9)))
        assertEquals(Decoded(MessageType.SURRENDER, 1), Protocol.decode("SURRENDER:9".toByteArray()))
        assertEquals(Decoded(MessageType.SURRENDER, 1), Protocol.decode("SURRENDER".toByteArray()))
        // Surrounding whitespace is stripped before matching, but the type must match whole:
        // "ACKS" is UNKNOWN, not ACK.
        assertEquals(Decoded(MessageType.ACK), Protocol.decode(" ACK\n".toByteArray()))
        assertEquals(MessageType.UNKNOWN, Protocol.decode("ACKS".toByteArray()).type)
    }

    @Test
    fun effectRotatesThroughTheEnabledSetAndTimesEachKind() {
        // 0 and 9 fall back to 1 while 8 is kept.
        assertEquals(listOf(1, 1, 8), listOf(0, 9, 8).map(Effect::sanitize))
        // firstEnabledFrom starts at the id itself and wraps: from 2 it gives 3, and from 7 it
        // wraps to 1. firstEnabledAfter starts past the id: after 3 it wraps to 1, and with only 8
        // enabled it comes back round to 8.
        assertEquals(3, Effect.firstEnabledFrom(2, setOf(1, 3)))
        assertEquals(1, Effect.firstEnabledFrom(7, setOf(1, 3)))
        assertEquals(1, Effect.firstEnabledAfter(3, setOf(1, 3)))
        assertEquals(8, Effect.firstEnabledAfter(8, setOf(8)))
        // With nothing enabled, the given id comes back unchanged.
        assertEquals(4, Effect.firstEnabledFrom(4, emptySet()))
        assertEquals(listOf(6288L, 6288L, 4061L, 6288L, 30000L), listOf(1, 2, 3, 4, 8).map(Effect::durationMs))
    }

    @Test
    fun playerNameIsTrimmedCutAndBlankMeansNone() {
        // Trimming removes spaces and the newline, and cutting keeps the first 20 of 25
        // characters.
        assertEquals("名前", PlayerNameStore.sanitize("  名前 \n"))
        assertEquals("a".repeat(20), PlayerNameStore.sanitize("a".repeat(25)))
        assertFalse(PlayerNameStore.isValid(" \t "))
        val store = PlayerNameStore(context)
        // A blank name is stored as none and reads back as null; a padded name reads back trimmed.
        store.setName("  ")
        assertNull(store.getName())
        store.setName(" Bob ")
        assertEquals("Bob", store.getName())
    }

    @Test
    fun effectSelectionUnsetMeansAllAndAnEmptySetIsKept() {
        val store = EffectSelectionStore(context)
        // Unset means every effect is enabled. An explicitly stored empty set stays empty, even
        // for a new store, so empty and unset differ. Unknown ids such as 9 are not returned.
        assertEquals(Effect.ALL.toSet(), store.get())
        store.set(emptySet())
        assertEquals(emptySet<Int>(), EffectSelectionStore(context).get())
        store.set(setOf(2, 9))
        assertEquals(setOf(2), store.get())
    }

    @Test
    fun busyPhoneRefusesASecondRequest() {
        val alice = player("Alice")
        val bob = player("Bob")
        val carol = player("Carol")
        // Alice asks Bob and is then busy. Carol's request to Alice fails without reaching her.
        // After 3000 ms, Carol's request to Bob also fails, since Bob already holds Alice's
        // request.
        alice.requestMatch(alice.uiState.peers.first { it.name == "Bob" })
        advance(0)
        carol.requestMatch(carol.uiState.peers.first { it.name == "Alice" })
        advance(0)
        assertNotNull(carol.uiState.matchFailedMessage)
        assertNull(alice.uiState.incomingRequest)
        advance(3_000)
        carol.requestMatch(carol.uiState.peers.first { it.name == "Bob" })
        advance(0)
        assertNotNull(carol.uiState.matchFailedMessage)
        assertEquals("Alice", bob.uiState.incomingRequest?.name)
    }

    @Test
    fun surrenderFromAnEndpointNoLongerMatchedIsDropped() {
        val alice = player("Alice")
        val bob = player("Bob")
        match(alice, bob)
        // Bob's payload is posted before Alice disconnects, so it still arrives after the match
        // has ended. The test expects it to get no ACK and Alice to stay on the disconnect notice.
        bob.onEffectButton(Effect.IMAGE_LOOP)
        alice.disconnect()
        advance(0)
        assertEquals(ScreenMode.DISCONNECTED_NOTICE, alice.uiState.screen)
        assertTrue(alice.uiState.logs.none { it.message == "ACK返信" })
    }

    @Test
    fun surrenderDuringAnEffectIsAckedButNotShown() {
        val alice = player("Alice")
        val bob = player("Bob")
        match(alice, bob)
        // IMAGE_LOOP keeps Bob busy past 3000 ms while Alice's send returns to IDLE. A second
        // effect is then acked, yet Bob still shows the first one.
        alice.onEffectButton(Effect.IMAGE_LOOP)
        advance(3_000)
        assertEquals(SendState.IDLE, alice.uiState.sendState)
        alice.onEffectButton(Effect.IMAGE_LOOP2)
        advance(0)
        assertEquals(SendState.ACKED, alice.uiState.sendState)
        assertEquals(ScreenMode.RECEIVED, bob.uiState.screen)
        assertEquals(Effect.IMAGE_LOOP, bob.uiState.receivedEffectId)
    }

    @Test
    fun sendingWhileNotConnectedDoesNotAdvanceTheRotation() {
        val alice = player("Alice")
        val bob = player("Bob")
        match(alice, bob)
        // Effect 1 is waited out, then Alice stops. A press while not connected leaves sendState
        // IDLE. After she registers again and rematches, the next press sends 2, so the failed
        // press did not use up a turn.
        alice.onSurrenderButton()
        advance(Effect.durationMs(1))
        alice.stop()
        alice.onSurrenderButton()
        assertEquals(SendState.IDLE, alice.uiState.sendState)
        advance(3_000)
        alice.registerName("Alice")
        advance(0)
        match(alice, bob)
        alice.onSurrenderButton()
        advance(0)
        assertEquals(2, bob.uiState.receivedEffectId)
    }
}
