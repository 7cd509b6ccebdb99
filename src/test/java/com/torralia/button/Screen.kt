/*
 * Drives MainActivity and extra AppControllers under Robolectric for every test. launch builds the
 * activity with frames paused and collects each Compose root as it is created. nodes measures
 * those roots and reads their merged semantics, and click, type and toggleEffect act through
 * semantics actions. player and match make further controllers that reach the app over the
 * in-process Nearby client. Each action ends in advance, which steps the main looper a frame at a
 * time so posted callbacks, timers and recompositions run. Three object-level lists hold the
 * state, and closeAll must run after each test to destroy activities, stop players and clear the
 * lists.
 */
package com.torralia.button

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Runs MainActivity under Robolectric and reads and drives what its Compose windows show. */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
object Screen {
    /**
     * Compose roots created since the last launch; nodes skips any that are no longer attached.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    /**
     * Every activity launched in the test, kept so closeAll can destroy those still alive.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Controllers made by player, stopped in closeAll so their Nearby activity ends with the test.
     */
    private val players = mutableListOf<AppController>()

    fun grantPermissions() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*requiredRuntimePermissions())

    fun launch(): ActivityController<MainActivity> {
        // Cleared so that a relaunch after destroy reads only the new activity's windows.
        roots.clear()
        // Frames then come as the clock moves, so endless animations do not run the clock on.
        ShadowChoreographer.setPaused(true)
        // Set before building, so the activity's own content root is caught as it is created.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // setup runs create, start and resume; advance(0) then runs the first frames and any
        // posted callbacks before the test reads the screen.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it; advance(0) }
    }

    /** A fresh install with the permissions granted, registered as [name], on the list screen. */
    fun register(name: String): ActivityController<MainActivity> {
        // Permissions are granted before launch, so the screen goes straight to name entry rather
        // than the permission button.
        grantPermissions()
        return launch().also { type(name); click("登録する") }
    }

    /** The other phone: a second AppController over the stand-in, registered as [name]. */
    fun player(name: String): AppController =
        AppController(RuntimeEnvironment.getApplication()).also { players += it; it.registerName(name); advance(0) }

    /** [asker] asks the user of MainActivity for a match, and the user accepts it. */
    fun matchWith(asker: AppController) {
        // single() throws unless the asker sees exactly one peer, the activity's user.
        asker.requestMatch(asker.uiState.peers.single())
        advance(0)
        // The click lands on MainActivity's incoming-request dialog, so the activity's user is the
        // one who accepts.
        click("許可する")
    }

    /** [asker] asks [answerer] (a player) for a match, and [answerer] accepts it. */
    fun match(asker: AppController, answerer: AppController) {
        // Finds the answerer by its registered name; with two equal names the first listed one is
        // asked.
        asker.requestMatch(asker.uiState.peers.first { it.name == answerer.uiState.myName })
        advance(0)
        answerer.acceptIncoming()
        advance(0)
    }

    fun closeAll() {
        // Only live activities are destroyed, since a test may already have destroyed its own;
        // advance(0) then lets the disconnect callbacks run.
        opened.forEach { if (!it.get().isDestroyed) it.destroy() }
        players.forEach { it.stop() }
        opened.clear()
        players.clear()
        advance(0)
    }

    /**
     * Moves the main looper's clock by [ms] and then a few frames more, a frame at a time, running
     * timers, Compose frames and the stand-in's callbacks on the way.
     */
    fun advance(ms: Long) {
        // Steps in frame-sized chunks, (ms + 100) / frame + 1 of them. So the clock always moves
        // past ms + 100. At a 16 ms frame, advance(0) runs 7 steps and advance(1000) runs 69, or
        // 1104 ms.
        val frame = ShadowChoreographer.getFrameDelay()
        repeat(((ms + 100) / frame.toMillis()).toInt() + 1) { shadowOf(Looper.getMainLooper()).idleFor(frame) }
    }

    /** Lazy lists compose their items while measured, which Robolectric does not do on its own. */
    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap {
        // getAllSemanticsNodes(true) reads the merged tree, so a button's inner text counts as the
        // button's own.
        it.measureAndLayoutForTest()
        it.semanticsOwner.getAllSemanticsNodes(true)
    }

    /**
     * Joins plain and editable text, so a field's current value also works as a label. For
     * example, the name field holding "Alice" is found by "Alice".
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, dialogs included, in the order of the semantics trees. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * Matches a node's whole text, not a substring; first throws when no node shows the label.
     */
    private fun node(label: String) = nodes().first { label in it.texts() }

    fun bounds(label: String) = node(label).boundsInRoot

    /**
     * A node counts as enabled exactly when it has no Disabled property.
     */
    fun isEnabled(label: String) = node(label).config.getOrNull(SemanticsProperties.Disabled) == null

    /**
     * Requires both the label and a click action, so a plain Text with the same words is passed
     * over for the button holding them.
     */
    fun click(label: String) = perform(nodes().first { label in it.texts() && SemanticsActions.OnClick in it.config })

    /** Clicks the checkbox of the effect row [effectId] on the connected screen. */
    fun toggleEffect(effectId: Int) =
        perform(nodes().filter { SemanticsProperties.ToggleableState in it.config }[effectId - 1])

    private fun perform(node: SemanticsNode) {
        // The click action is invoked directly, with no touch input; advance(0) then lets the
        // resulting recomposition and any sends run.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        advance(0)
    }

    fun type(text: String) {
        // Replaces the whole text of the first editable node, the only one on the name screen.
        val node = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        advance(0)
    }
}

/**
 * A phone without the app: a bare client of the Nearby stand-in, named Dave, that asks [endpointId]
 * for a connection, accepts it, and records what comes back. It never answers a payload.
 */
class BarePhone(endpointId: String) {
    /**
     * Status code of each onConnectionResult, for example STATUS_CONNECTION_REJECTED when the app
     * refuses the request or lets it time out.
     */
    val results = mutableListOf<Int>()
    /**
     * Each payload decoded as text, for example "SURRENDER:1".
     */
    val received = mutableListOf<String>()
    private val client = Nearby.getConnectionsClient(RuntimeEnvironment.getApplication())

    init {
        // The request goes out at construction, and the advance below delivers it, so the app
        // shows Dave's request once the constructor returns.
        client.requestConnection("Dave", endpointId, object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
                client.acceptConnection(endpointId, object : PayloadCallback() {
                    override fun onPayloadReceived(endpointId: String, payload: Payload) {
                        received += String(payload.asBytes()!!)
                    }

                    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
                })
            }

            override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
                results += result.status.statusCode
            }

            override fun onDisconnected(endpointId: String) {}
        })
        Screen.advance(0)
    }
}

/** Robolectric test whose activities and players are closed after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * JUnit runs this after every test, failing ones included, so no activity or player carries
     * over into the next test.
     */
    @After
    fun closeAll() = Screen.closeAll()
}
