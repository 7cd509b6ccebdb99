/*
 * Forwards the activity's lifecycle to a single AppController and turns its landscape flag into
 * the requested orientation. The controller is built in onCreate before any content is set, and
 * onStart, onStop and onDestroy then call into it. Android runs those three only after onCreate,
 * so they always find it set. Teardown runs in reverse order: the controller is told before the
 * superclass in onStop and onDestroy, and after it in onStart.
 */
package com.torralia.button

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import com.torralia.button.ui.SurrenderApp

/**
 * アプリの入口。[AppController] を作り、その状態と操作を [SurrenderApp] へつなぐ。
 * 回転では作り直さない（マニフェストの configChanges）ので、マッチは続く。
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned once in onCreate with this activity as its argument; every later override reads it,
     * so no other path may reach it before onCreate.
     */
    private lateinit var controller: AppController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = AppController(this)
        setContent {
            val uiState = controller.uiState
            // 保存済み・切り替え後の向きを画面に反映する。
            LaunchedEffect(uiState.isLandscape) {
                // Keyed on isLandscape, so the effect runs at first composition and again only
                // when the flag flips. For example, a landscape choice saved in an earlier run
                // turns a fresh launch sideways at once, as the orientation test expects.
                requestedOrientation = if (uiState.isLandscape) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            SurrenderApp(
                uiState = uiState,
                onStart = controller::start,
                onRegisterName = controller::registerName,
                onEditName = editNameAction(controller),
                onRequestMatch = requestMatchAction(controller),
                onCancelOutgoing = cancelOutgoingAction(controller),
                onAcceptIncoming = acceptIncomingAction(controller),
                onRejectIncoming = rejectIncomingAction(controller),
                onDisconnect = disconnectAction(controller),
                onSurrender = controller::onSurrenderButton,
                onEffectButton = controller::onEffectButton,
                onToggleEffect = controller::toggleEffectEnabled,
                onRefresh = controller::refreshDiscovery,
                onToggleOrientation = controller::toggleOrientation,
                onReceivedEffectFinished = controller::onReceivedEffectFinished,
            )
        }
    }

    override fun onStart() {
        super.onStart()
        controller.onEnterForeground()
    }

    override fun onStop() {
        controller.onEnterBackground()
        super.onStop()
    }

    override fun onDestroy() {
        // stop runs on every destroy; the screen tests expect a matched peer to get the disconnect
        // notice once this happens.
        controller.stop()
        super.onDestroy()
    }
}
