/*
 * Builds several AppControllers that meet over the in-process Nearby client and reads their
 * uiState only. Screen.advance moves the main looper so that posted discovery, connection and
 * payload callbacks run. Each test covers one job: discovery and refresh, the effect rotation with
 * its saved checkboxes, and the log's size bound.
 */
package com.torralia.button

import com.torralia.button.Screen.advance
import com.torralia.button.Screen.match
import com.torralia.button.Screen.player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The jobs that rest on AppController alone, with players on the Nearby stand-in. */
class ControllerJobsTest : AppTest() {

    @Test
    fun discoveryFindsLosesAndRefreshDropsWhoDidNotComeBack() {
        val alice = player("Alice")
        val bob = player("Bob")
        val carol = player("Carol")
        assertEquals(listOf("Bob", "Carol"), alice.uiState.peers.map { it.name })
        carol.stop()
        // Carol's stop posts her loss, and advance(0) still idles the looper long enough to
        // deliver it to Alice.
        advance(0)
        assertEquals(listOf("Bob"), alice.uiState.peers.map { it.name })

        // Bob's loss is reported to a discovery that the refresh has already replaced.
        bob.onEnterBackground()
        alice.refreshDiscovery()
        assertTrue(alice.uiState.isRefreshing)
        // The refresh flag lasts a full 1000 ms: still set at 900 and cleared after 100 more. Bob
        // stays listed through the refresh, and after a further 4000 ms without being found again
        // he is dropped.
        advance(900)
        assertTrue(alice.uiState.isRefreshing)
        assertEquals(listOf("Bob"), alice.uiState.peers.map { it.name })
        advance(100)
        assertFalse(alice.uiState.isRefreshing)
        advance(4_000)
        assertTrue(alice.uiState.peers.isEmpty())
    }

    @Test
    fun effectCheckboxesChooseTheRotationAndAreKept() {
        val alice = player("Alice")
        val bob = player("Bob")
        match(alice, bob)
        // IMAGE_LOOP is switched off, and IMAGE_HOLD is toggled twice so it ends up on. Three
        // presses then expect ids 1, 3 and 4, so the rotation skips the disabled id.
        alice.toggleEffectEnabled(Effect.IMAGE_LOOP)
        alice.toggleEffectEnabled(Effect.IMAGE_HOLD)
        alice.toggleEffectEnabled(Effect.IMAGE_HOLD)
        val received = mutableListOf<Int>()
        repeat(3) {
            alice.onSurrenderButton()
            advance(0)
            received += bob.uiState.receivedEffectId
            // Waiting VIDEO_SAFETY_MS lets Bob's effect end before the next press, since a
            // surrender arriving during an effect is acked but not shown.
            advance(Effect.VIDEO_SAFETY_MS)
        }
        assertEquals(listOf(1, 3, 4), received)
        // A brand-new controller reads the same selection, so the checkboxes are stored, not just
        // held in memory.
        assertEquals(Effect.ALL.toSet() - Effect.IMAGE_LOOP, AppController(RuntimeEnvironment.getApplication()).uiState.enabledEffects)
    }

    @Test
    fun logKeepsTheNewestSixtyStepsWithTheirTimes() {
        val alice = player("Alice")
        // 31 rounds of two log lines give ids up to 62; only the newest 60, ids 3 to 62, are
        // expected to remain.
        repeat(31) {
            alice.onEnterBackground()
            alice.onEnterForeground()
        }
        val logs = alice.uiState.logs
        assertEquals(60, logs.size)
        assertEquals((3L..62L).toList(), logs.map { it.id })
        assertEquals("フォアグラウンド: 待機を再開", logs.last().message)
        assertTrue(logs.all { it.time.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })
    }
}
