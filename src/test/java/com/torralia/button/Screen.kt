package com.torralia.button

import android.os.Looper
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs MainActivity under Robolectric and reads and drives what its Compose windows show. */
@OptIn(InternalComposeUiApi::class)
object Screen {
    private val roots = mutableListOf<ViewRootForTest>()

    fun grantPermissions() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*requiredRuntimePermissions())

    fun launch(): ActivityController<MainActivity> {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { advance(0) }
    }

    /** Moves the main looper's clock, running timers, Compose frames and stand-in callbacks. */
    fun advance(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(ms))
        looper.idleFor(Duration.ofMillis(50))
    }

    private fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, dialogs included, in the order of the semantics trees. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun click(label: String) {
        val node = nodes().first { label in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        advance(0)
    }

    fun type(text: String) {
        val node = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        advance(0)
    }
}
