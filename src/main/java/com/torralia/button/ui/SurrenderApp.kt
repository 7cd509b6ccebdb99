/*
 * Gates the whole UI behind runtime permissions, then turns the shared UiState into exactly one
 * screen for its ScreenMode. A remembered granted flag starts from hasAllPermissions and is
 * checked again each time a permission request returns. onStart runs once the flag is true, either
 * on first composition or right after the user grants access. Until then only PermissionPrompt is
 * shown. Afterwards the when block picks a screen from uiState.screen and passes each screen only
 * the callbacks it uses.
 */
package com.torralia.button.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torralia.button.Peer
import com.torralia.button.ScreenMode
import com.torralia.button.UiState
import com.torralia.button.hasAllPermissions
import com.torralia.button.requiredRuntimePermissions

/**
 * Holds no app state of its own besides the permission flag; everything shown comes from uiState
 * and every user action goes out through a callback.
 */
@Composable
fun SurrenderApp(
    uiState: UiState,
    onStart: () -> Unit,
    onRegisterName: (String) -> Unit,
    onEditName: () -> Unit,
    onRequestMatch: (Peer) -> Unit,
    onCancelOutgoing: () -> Unit,
    onAcceptIncoming: () -> Unit,
    onRejectIncoming: () -> Unit,
    onDisconnect: () -> Unit,
    onSurrender: () -> Unit,
    onEffectButton: (Int) -> Unit,
    onToggleEffect: (Int) -> Unit,
    onRefresh: () -> Unit,
    onToggleOrientation: () -> Unit,
    onReceivedEffectFinished: () -> Unit
) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        val context = LocalContext.current
        // remember keeps the flag across recompositions, so it changes only in the launcher
        // callback below, not when permissions change elsewhere.
        var granted by remember { mutableStateOf(hasAllPermissions(context)) }
        // The callback recomputes the flag with hasAllPermissions instead of reading the returned
        // result map.
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            granted = hasAllPermissions(context)
            if (granted) onStart()
        }
        // On first composition either start right away or ask for the missing permissions
        LaunchedEffect(Unit) {
            // Keyed on Unit, this runs once when SurrenderApp enters composition, so recomposition
            // never fires onStart or the request again.
            if (granted) onStart() else launcher.launch(requiredRuntimePermissions())
        }
        // Exiting the theme lambda early stops any screen below from rendering without
        // permissions.
        if (!granted) {
            PermissionPrompt { launcher.launch(requiredRuntimePermissions()) }
            return@MaterialTheme
        }
        when {
            uiState.screen == ScreenMode.NAME_REGISTRATION ->
                NameRegistrationScreen(uiState.myName, onRegisterName)
            uiState.screen == ScreenMode.RECEIVED ->
                ReceivedScreen(uiState.receivedEffectId, onReceivedEffectFinished)
            uiState.screen == ScreenMode.DISCONNECTED_NOTICE ->
                DisconnectedNoticeScreen()
            uiState.screen == ScreenMode.CONNECTED ->
                ConnectedScreen(uiState, onSurrender, onEffectButton, onToggleEffect, onDisconnect, onToggleOrientation)
            else ->
                DiscoveryListScreen(uiState, onRequestMatch, onEditName, onCancelOutgoing, onAcceptIncoming, onRejectIncoming, onRefresh, onToggleOrientation)
        }
    }
}

/**
 * Lets the user retry after a denial, because the button relaunches the same request used on first
 * composition.
 */
@Composable
private fun PermissionPrompt(onRequest: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("近くの端末と接続するために権限が必要です", color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center)
        Button(onClick = onRequest, modifier = Modifier.padding(top = 24.dp)) { Text("権限を許可する") }
    }
}
