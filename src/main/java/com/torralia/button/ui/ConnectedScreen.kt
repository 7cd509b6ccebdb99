/*
 * Draws the screen shown while connected to a peer: a large round surrender button, feedback on
 * the last send, one checkbox-and-button row per effect, a log panel, a disconnect button and a
 * status bar. The two-column or single-column layout is chosen from the space actually measured,
 * not from uiState.isLandscape, which only reaches the orientation toggle. The screen keeps no
 * state of its own beyond scroll positions. Every tap goes to a caller-supplied callback, and the
 * caller returns the result as a new UiState.
 */
package com.torralia.button.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torralia.button.Effect
import com.torralia.button.SendState
import com.torralia.button.UiState

@Composable
fun ConnectedScreen(
    uiState: UiState,
    onSurrender: () -> Unit,
    onEffectButton: (Int) -> Unit,
    onToggleEffect: (Int) -> Unit,
    onDisconnect: () -> Unit,
    onToggleOrientation: () -> Unit,
) {
    // The surrender button is disabled while no effect is checked, and the same flag sets both its
    // colours and whether it reacts to taps.
    val surrenderEnabled = uiState.enabledEffects.isNotEmpty()

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .padding(16.dp),
    ) {
        // A square area counts as landscape. maxWidth and maxHeight are measured after the system
        // bars and the 16dp padding. The size below takes the smallest of half the width minus
        // 8dp, the height minus 56dp, and 230dp, then raises it to at least 120dp. For example,
        // 800×360 gives min(392, 304, 230) = 230, and a height of 150 gives 94, which is raised to
        // 120.
        if (maxWidth >= maxHeight) {
            // 横置き: 左=降参ボタン+送信フィードバック, 右=ステータス+演出ボタン+ログ+切断
            val surrenderSize = minOf(maxWidth / 2f - 8.dp, maxHeight - 56.dp, 230.dp).coerceAtLeast(120.dp)
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // 左列: 降参ボタン + 送信フィードバック
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The button and its feedback are centred as one group within the left half.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        SurrenderButton(size = surrenderSize, enabled = surrenderEnabled, onClick = onSurrender)
                        Spacer(Modifier.height(16.dp))
                        SendFeedbackText(uiState.sendState, uiState.sentEffectId)
                    }
                }

                // The 8dp taken from each half in the size calculation matches half of this 16dp
                // gap.
                Spacer(Modifier.width(16.dp))

                // 右列: ステータス + 演出ボタン + ログ + 切断
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    ConnectedStatusBar(
                        peerName = uiState.matchedPeerName,
                        isLandscape = uiState.isLandscape,
                        onToggleOrientation = onToggleOrientation,
                    )
                    Spacer(Modifier.height(8.dp))
                    // weight(1f) gives this column a bounded height so that verticalScroll can
                    // work. Only the effect rows scroll, while the status bar, log and disconnect
                    // button stay put.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                    ) {
                        EffectRows(
                            enabledEffects = uiState.enabledEffects,
                            onEffectButton = onEffectButton,
                            onToggleEffect = onToggleEffect,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    LogPanel(logs = uiState.logs)
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) {
                        Text("切断")
                    }
                }
            }
        } else {
            // 縦置き: 上=ステータス, 降参ボタン, 演出ボタン, 切断, ログ
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ConnectedStatusBar(
                    peerName = uiState.matchedPeerName,
                    isLandscape = uiState.isLandscape,
                    onToggleOrientation = onToggleOrientation,
                )

                // スクロール可能なコンテンツエリア
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In portrait, the surrender button, feedback, divider and effect rows all
                    // share one scrolling area that takes the height left over.
                    Spacer(Modifier.height(8.dp))

                    // Portrait uses a fixed 230dp, the same as the landscape upper limit, because
                    // the scroll area absorbs any overflow.
                    SurrenderButton(size = 230.dp, enabled = surrenderEnabled, onClick = onSurrender)

                    Spacer(Modifier.height(16.dp))
                    SendFeedbackText(uiState.sendState, uiState.sentEffectId)

                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = Color(0xFF333333))
                    Spacer(Modifier.height(8.dp))

                    EffectRows(
                        enabledEffects = uiState.enabledEffects,
                        onEffectButton = onEffectButton,
                        onToggleEffect = onToggleEffect,
                    )

                    Spacer(Modifier.height(8.dp))
                }

                // The disconnect button and log sit outside the scroll area, so they stay visible
                // however many effect rows there are.
                OutlinedButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) {
                    Text("切断")
                }

                Spacer(Modifier.height(8.dp))
                LogPanel(logs = uiState.logs)
            }
        }
    }
}

/**
 * Shows a green dot and the peer name on the left, with the orientation toggle on the right.
 */
@Composable
private fun ConnectedStatusBar(
    peerName: String,
    isLandscape: Boolean,
    onToggleOrientation: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the name take only the leftover width, so a long name is cut to one line
        // with an ellipsis instead of pushing the toggle off screen.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF00C853)),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "接続済み: $peerName",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        OrientationToggleButton(isLandscape = isLandscape, onClick = onToggleOrientation)
    }
}

/**
 * When disabled, the button keeps its circle but switches to a darker red fill and grey text, so
 * it still reads as the same control.
 */
@Composable
private fun SurrenderButton(size: Dp, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFD50000),
            disabledContainerColor = Color(0xFF5A1414),
        ),
        enabled = enabled,
        modifier = Modifier.size(size),
    ) {
        // The explicit newline splits the label over two lines, and lineHeight 50sp keeps those
        // 44sp lines tightly stacked inside the circle.
        Text(
            "降参\nする",
            // 有効時は白文字、無効時はグレー
            color = if (enabled) Color.White else Color(0xFFBDBDBD),
            fontSize = 44.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 50.sp,
        )
    }
}

/**
 * Builds one row for each id in Effect.ALL, in that order. A checkbox is ticked when its id is in
 * enabledEffects. Changing it calls onToggleEffect(id) and ignores the new Boolean, so the caller
 * decides the result. The effect button calls onEffectButton(id) whether or not its checkbox is
 * ticked.
 */
@Composable
private fun EffectRows(
    enabledEffects: Set<Int>,
    onEffectButton: (Int) -> Unit,
    onToggleEffect: (Int) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Effect.ALL.forEach { id ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each lambda is remembered per callback and id, so its identity stays the same
                // across recompositions until one of those changes.
                Checkbox(
                    checked = id in enabledEffects,
                    onCheckedChange = remember(onToggleEffect, id) { { _: Boolean -> onToggleEffect(id) } },
                    colors = CheckboxDefaults.colors(checkedColor = Color(0xFFD50000)),
                )
                Spacer(Modifier.width(4.dp))
                Button(
                    onClick = remember(onEffectButton, id) { { onEffectButton(id) } },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB71C1C)),
                ) {
                    // The label text comes from Effect.label for the row's id.
                    Text(
                        Effect.label(id),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Maps each SendState to a line of feedback. IDLE shows a 40dp blank instead of text, so the space
 * stays reserved whether or not a message is shown.
 */
@Composable
private fun SendFeedbackText(sendState: SendState, sentEffectId: Int) {
    when (sendState) {
        SendState.SENDING ->
            InfoText("送信しました（演出$sentEffectId）", Color.White)
        SendState.ACKED ->
            InfoText("相手に表示されました ✓", Color(0xFF00C853))
        SendState.IDLE ->
            Spacer(Modifier.height(40.dp))
    }
}

/**
 * Shared style for both feedback messages, so they differ only in text and colour.
 */
@Composable
private fun InfoText(text: String, color: Color) {
    Text(text, color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}
