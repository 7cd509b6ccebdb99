/*
 * Checks each user job end to end. MainActivity is launched and driven through its visible texts
 * via Screen. Bob and the other extra AppControllers, or a BarePhone that never answers, play the
 * other phone and are read through uiState. Time moves only through advance, so limits such as the
 * 20000 ms request wait and the 3000 ms notices are crossed exactly. Sounds, vibration patterns
 * and drawn pixels are read from Robolectric shadows and from a rendered bitmap.
 */
package com.torralia.button

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.VibratorManager
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.torralia.button.Screen.advance
import com.torralia.button.Screen.click
import com.torralia.button.Screen.launch
import com.torralia.button.Screen.bounds
import com.torralia.button.Screen.isEnabled
import com.torralia.button.Screen.match
import com.torralia.button.Screen.matchWith
import com.torralia.button.Screen.toggleEffect
import com.torralia.button.Screen.player
import com.torralia.button.Screen.register
import com.torralia.button.Screen.texts
import com.torralia.button.Screen.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The jobs that a user does on MainActivity's screens, the other phone being a second AppController. */
class ScreenJobsTest : AppTest() {

    @Test
    fun startAsksForPermissionsThenStartsTheController() {
        // Launched without permissions, so the permission button shows and name entry does not
        // until permissions are granted and that button is pressed.
        launch()
        assertTrue("権限を許可する" in texts())
        assertFalse("登録する" in texts())
        Screen.grantPermissions()
        click("権限を許可する")
        assertTrue("登録する" in texts())
    }

    @Test
    fun registerNameRefusesBlankTrimsCutsAndIsKept() {
        // A blank name keeps the name screen up. The padded 26 letters are trimmed and cut to
        // their first 20, a to t.
        val app = register("   ")
        assertTrue("登録する" in texts())
        type("  abcdefghijklmnopqrstuvwxyz  ")
        click("登録する")
        assertTrue("あなた: abcdefghijklmnopqrst" in texts())
        // Log lines show with an [hh:mm:ss] prefix.
        assertTrue(texts().any { it.matches(Regex("\\[\\d\\d:\\d\\d:\\d\\d] 接続待機を開始")) })
        // Destroying and relaunching still shows the name, so it is stored beyond the activity.
        app.destroy()
        launch()
        assertTrue("あなた: abcdefghijklmnopqrst" in texts())
    }

    @Test
    fun editNameStopsNearbyAndRegisteringRestartsIt() {
        register("Alice")
        val bob = player("Bob")
        assertEquals(listOf("Alice"), bob.uiState.peers.map { it.name })
        // The edit button stops Nearby, so Bob loses Alice; registering again advertises under the
        // new name.
        click("✎")
        assertTrue("Alice" in texts() && "登録する" in texts())
        assertTrue(bob.uiState.peers.isEmpty())
        type("Carol")
        click("登録する")
        assertTrue("あなた: Carol" in texts())
        assertEquals(listOf("Carol"), bob.uiState.peers.map { it.name })
    }

    @Test
    fun askForMatchWithdrawTimeoutAndRefusal() {
        register("Alice")
        val bob = player("Bob")
        // Tapping Bob's row asks him for a match; withdrawing then clears Bob's incoming request
        // as well.
        click("Bob")
        assertTrue("許可を待たずに戻る" in texts())
        assertEquals("Alice", bob.uiState.incomingRequest?.name)
        click("許可を待たずに戻る")
        assertFalse("許可を待たずに戻る" in texts())
        assertNull(bob.uiState.incomingRequest)

        click("Bob")
        // Bob never answers: the no-response notice shows at 20000 ms and clears after 3000 ms
        // more.
        advance(20_000)
        assertTrue("応答がありませんでした" in texts())
        advance(3_000)
        assertFalse("応答がありませんでした" in texts())

        // shownTexts leaves out log lines, which grow with each step. A refusal adds exactly one
        // text, and after 3000 ms the screen is back to what it was.
        val before = shownTexts()
        click("Bob")
        bob.rejectIncoming()
        advance(0)
        assertEquals(1, (shownTexts() - before.toSet()).size)
        advance(3_000)
        assertEquals(before, shownTexts())
    }

    @Test
    fun answerRequestRefuseTimeoutAndAccept() {
        register("Alice")
        val bob = player("Bob")
        bob.requestMatch(bob.uiState.peers.single())
        advance(0)
        click("拒否する")
        assertNotNull(bob.uiState.matchFailedMessage)

        // An asker that does not give up first.
        val dave = BarePhone(bob.uiState.peers.single().endpointId)
        assertTrue("許可する" in texts())
        advance(20_000)
        assertFalse("許可する" in texts())
        assertEquals(listOf(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED), dave.results)

        // matchWith needs Bob to see only Alice, which holds because Dave never advertises.
        matchWith(bob)
        assertTrue("接続済み: Bob" in texts())
        assertEquals(ScreenMode.CONNECTED, bob.uiState.screen)
        assertEquals("Alice", bob.uiState.matchedPeerName)
    }

    @Test
    fun connectedScreenTurnsSideBySideWithoutEndingTheMatch() {
        val app = register("Alice")
        matchWith(player("Bob"))
        assertTrue(texts().containsAll(listOf("接続済み: Bob", SURRENDER, "切断") + Effect.ALL.map(Effect::label)))
        // In portrait, 切断 sits below the surrender button and starts left of its right edge; in
        // landscape it moves wholly to its right.
        assertTrue(bounds("切断").top > bounds(SURRENDER).top && bounds("切断").left < bounds(SURRENDER).right)

        // The button only requests landscape. The test then applies the landscape configuration
        // itself, and the match screen is still there afterwards.
        click("横画面")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        app.configurationChange()
        advance(0)
        assertTrue("接続済み: Bob" in texts())
        assertTrue(bounds("切断").left > bounds(SURRENDER).right)
    }

    @Test
    fun surrenderSendsEffectsInTurnAndShowsTheAck() {
        val app = register("Alice")
        val bob = player("Bob")
        matchWith(bob)
        // The first press sends effect 1, and Bob's ack shows the tick for 3000 ms.
        click(SURRENDER)
        assertEquals(1, bob.uiState.receivedEffectId)
        assertTrue("相手に表示されました ✓" in texts())
        advance(3_000)
        assertFalse("相手に表示されました ✓" in texts())

        // Waiting out effect 1 frees Bob, so the next press sends 2. With every effect unchecked,
        // the surrender button is disabled.
        advance(Effect.durationMs(1))
        click(SURRENDER)
        assertEquals(2, bob.uiState.receivedEffectId)
        advance(3_000)
        Effect.ALL.forEach { toggleEffect(it) }
        assertFalse(isEnabled(SURRENDER))
    }

    @Test
    fun surrenderShowsSentThenIdlesAfterFiveSecondsWithoutAck() {
        register("Alice")
        // Dave connects but never acks, so the sent notice lasts exactly 5000 ms: still shown at
        // 4500, gone at 5000. A send vibrates once, 90 ms with no delay.
        val dave = BarePhone(player("Bob").uiState.peers.single().endpointId)
        click("許可する")
        click(SURRENDER)
        assertEquals(listOf("SURRENDER:1"), dave.received)
        assertEquals(listOf(0L, 90), shadowOf(vibrator()).pattern.toList())
        assertTrue("送信しました（演出1）" in texts())
        advance(4_500)
        assertTrue("送信しました（演出1）" in texts())
        advance(500)
        assertFalse("送信しました（演出1）" in texts())
    }

    @Test
    fun effectButtonSendsItsOwnEffectCheckedOrNot() {
        val app = register("Alice")
        val bob = player("Bob")
        matchWith(bob)
        toggleEffect(3)
        click(Effect.label(3))
        assertEquals(3, bob.uiState.receivedEffectId)
        assertEquals(ScreenMode.RECEIVED, bob.uiState.screen)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun receiveShowsPlaysAcksAndReturns() {
        // Installed before the app starts, so every sound created later is recorded.
        val played = recordSounds()
        val app = register("Alice")
        val bob = player("Bob")
        matchWith(bob)
        bob.onEffectButton(Effect.IMAGE_LOOP)
        advance(0)
        // Receiving replaces the connected screen and acks at once. It vibrates three 400 ms
        // pulses with 150 ms gaps and plays the surrender sound.
        assertFalse("接続済み: Bob" in texts())
        assertEquals(SendState.ACKED, bob.uiState.sendState)
        assertEquals(listOf(0L, 400, 150, 400, 150, 400), shadowOf(vibrator()).pattern.toList())
        assertEquals(listOf(sound(R.raw.surrender)), played)
        // The centre pixel changes by 250 ms and is back to the first at 750 ms, so IMAGE_LOOP
        // repeats its frames.
        val first = centrePixel(app.get())
        advance(250)
        assertNotEquals(first, centrePixel(app.get()))
        advance(500)
        assertEquals(first, centrePixel(app.get()))
        advance(Effect.durationMs(Effect.IMAGE_LOOP))
        assertTrue("接続済み: Bob" in texts())

        // With no video set, VIDEO_1 shows a notice instead and is back on the connected screen
        // within 2500 ms.
        bob.onEffectButton(Effect.VIDEO_1)
        advance(0)
        assertTrue(texts().any { it.startsWith("動画が未設定です") })
        advance(2_500)
        assertTrue("接続済み: Bob" in texts())

        advance(500)
        bob.onEffectButton(Effect.MARQUEE)
        advance(0)
        // The marquee line is wider than the window. 300 ms before its end, it has moved left
        // until its right edge is less than a tenth of its width from the left.
        assertTrue(bounds("ころしてください").width > app.get().window.decorView.width)
        advance(Effect.durationMs(Effect.MARQUEE) - 300)
        val line = bounds("ころしてください")
        assertTrue(line.right < line.width / 10)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageEffectsHoldOrLoopTheirOwnFramesWithTheirOwnSound() {
        val played = recordSounds()
        val app = register("Alice")
        val bob = player("Bob")
        matchWith(bob)
        // IMAGE_HOLD plays surrender_alt; its frames change within 2000 ms and then hold, giving
        // the same pixel at 3000 ms as at 2000 ms.
        bob.onEffectButton(Effect.IMAGE_HOLD)
        advance(0)
        assertEquals(listOf(sound(R.raw.surrender_alt)), played)
        val first = centrePixel(app.get())
        advance(2_000)
        val last = centrePixel(app.get())
        advance(1_000)
        assertNotEquals(first, last)
        assertEquals(last, centrePixel(app.get()))

        advance(Effect.durationMs(Effect.IMAGE_HOLD))
        bob.onEffectButton(Effect.IMAGE_LOOP2)
        advance(0)
        // Sampling every 150 ms gives 14 distinct centre pixels, and the first comes back at 2100
        // ms.
        val frames = (1..14).map { centrePixel(app.get()).also { advance(150) } }
        assertEquals(14, frames.toSet().size)
        assertEquals(frames.first(), centrePixel(app.get()))
    }

    @Test
    fun disconnectShowsNoticeThenTheListWithNearbyRunningAgain() {
        val app = register("Alice")
        val bob = player("Bob")
        matchWith(bob)
        // Alice's disconnect shows the notice on both phones. After 3000 ms, Alice is back on the
        // list and Bob finds her again.
        click("切断")
        assertTrue("解除されました" in texts())
        assertEquals(ScreenMode.DISCONNECTED_NOTICE, bob.uiState.screen)
        advance(3_000)
        assertTrue("Bob" in texts())
        assertEquals(listOf("Alice"), bob.uiState.peers.map { it.name })

        matchWith(bob)
        // Bob stopping entirely also ends the match on Alice's side.
        bob.stop()
        advance(0)
        assertTrue("解除されました" in texts())

        // Carol is matched with Dave, disconnects, and is matched with Eve within the notice's
        // 3000 ms. The old notice's timer must not send her back to the list.
        val carol = player("Carol")
        match(player("Dave"), carol)
        carol.disconnect()
        match(player("Eve"), carol)
        advance(3_000)
        assertEquals(ScreenMode.CONNECTED, carol.uiState.screen)
    }

    @Test
    fun orientationButtonTurnsTheActivityAndIsKept() {
        // Portrait is the default. The choice is saved, so a launch after destroy requests
        // landscape straight away.
        val app = register("Alice")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.get().requestedOrientation)
        click("横画面")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().requestedOrientation)
        assertTrue("縦画面" in texts())
        app.destroy()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().get().requestedOrientation)
    }

    @Test
    fun backgroundPausesNearbyForegroundResumesAndClosingStopsIt() {
        val app = register("Alice")
        val bob = player("Bob")
        // Stopping the activity pauses Nearby, so Bob loses Alice, and restarting brings her back.
        // While matched, stopping keeps the match and only destroy ends it.
        app.pause().stop()
        advance(0)
        assertTrue(bob.uiState.peers.isEmpty())
        app.restart().resume()
        advance(0)
        assertEquals(listOf("Alice"), bob.uiState.peers.map { it.name })

        matchWith(bob)
        app.pause().stop()
        advance(0)
        assertEquals(ScreenMode.CONNECTED, bob.uiState.screen)
        app.destroy()
        advance(0)
        assertEquals(ScreenMode.DISCONNECTED_NOTICE, bob.uiState.screen)
    }

    /** MediaPlayer.create gives a player under Robolectric only with media info; this records what was played. */
    private fun recordSounds() = mutableListOf<DataSource>().also { played ->
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(400, 0) }
    }

    /**
     * Builds the android.resource URI of a raw resource, to compare with the recorded data
     * sources.
     */
    private fun sound(resId: Int) = DataSource.toDataSource("android.resource://com.torralia.button/$resId")

    private fun vibrator() =
        RuntimeEnvironment.getApplication().getSystemService(VibratorManager::class.java)!!.defaultVibrator

    /**
     * Draws the whole window into a bitmap and reads its centre pixel; the tests using it run in
     * native graphics mode.
     */
    private fun centrePixel(activity: Activity): Int {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    /**
     * Log lines start with "[", so only the screen's other texts are left.
     */
    private fun shownTexts() = texts().filterNot { it.startsWith("[") }

    private companion object {
        /**
         * The surrender button's label, with a line break between its two parts.
         */
        const val SURRENDER = "降参\nする"
    }
}
