/*
 * Renders the lobby from one UiState snapshot and sends each user action out through callbacks,
 * keeping no state of its own. DiscoveryListScreen stacks a header, an optional failure message, a
 * pull-to-refresh peer list and a log panel in a column. It then adds request dialogs driven by
 * the incomingRequest and outgoingRequest fields. Rows, header buttons and dialog buttons only
 * call the lambdas passed down, so any change seen here comes from the caller producing a new
 * UiState.
 */
package com.torralia.button.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.torralia.button.Peer
import com.torralia.button.UiState

/**
 * 発見したピアの一覧と自分の名前を表示する画面。行をタップするとそのピアにマッチングを申し込む。
 * 受信・送信中のマッチングリクエストがあれば、それぞれの確認ダイアログを重ねて表示する。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoveryListScreen(
    uiState: UiState,
    onRequestMatch: (Peer) -> Unit,
    onEditName: () -> Unit,
    onCancelOutgoing: () -> Unit,
    onAcceptIncoming: () -> Unit,
    onRejectIncoming: () -> Unit,
    onRefresh: () -> Unit,
    onToggleOrientation: () -> Unit,
) {
    // Background is applied before systemBarsPadding, so the black fill covers the area under the
    // system bars while the content is inset from them and then padded by a further 16dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Header(
            myName = uiState.myName,
            isLandscape = uiState.isLandscape,
            onEditName = onEditName,
            onToggleOrientation = onToggleOrientation
        )

        // The spacer sits inside let, so no gap is left when there is no failure message.
        uiState.matchFailedMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFFFF8A80), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "接続待機中のプレイヤー",
            color = Color(0xFFB0B0B0),
            fontSize = 14.sp
        )
        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the refresh box only the height left after the header, labels and log
        // panel, which keeps the log panel pinned at the bottom. The refresh spinner stays visible
        // until the caller sets isRefreshing back to false.
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With no peers a single empty item is emitted, so the list area shows nothing.
                if (uiState.peers.isEmpty()) {
                    item {}
                } else {
                    // Rows are keyed by name, so peer names must be unique within the list because
                    // LazyColumn throws on duplicate keys. Each onClick captures its own peer, so
                    // tapping a row requests a match with exactly that entry.
                    items(uiState.peers, key = { it.name }) { peer ->
                        PeerRow(peer = peer, onClick = { onRequestMatch(peer) })
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        LogPanel(uiState.logs)
    }

    // The two dialogs are independent. If incomingRequest and outgoingRequest are both set, both
    // dialogs are composed.
    uiState.incomingRequest?.let {
        IncomingRequestDialog(it, onAccept = onAcceptIncoming, onReject = onRejectIncoming)
    }

    uiState.outgoingRequest?.let {
        OutgoingRequestDialog(it, onCancel = onCancelOutgoing)
    }
}

/**
 * 接続状態と自分の名前、向きの切り替えボタンと名前の編集ボタンを並べるヘッダー。
 */
@Composable
private fun Header(
    myName: String,
    isLandscape: Boolean,
    onEditName: () -> Unit,
    onToggleOrientation: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("接続待機中", color = Color(0xFF00C853), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The name is appended as is, so an empty myName shows only the prefix.
            Text("あなた: " + myName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OrientationToggleButton(isLandscape = isLandscape, onClick = onToggleOrientation)
            // The pencil button only reports the tap through onEditName, and this screen has no
            // editor of its own.
            TextButton(onClick = onEditName) { Text("✎", color = Color.White) }
        }
    }
}

/**
 * 画面の向きを切り替えるボタン。横画面のときは「縦画面」、縦画面のときは「横画面」と表示する。
 */
@Composable
fun OrientationToggleButton(isLandscape: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            text = if (isLandscape) "縦画面" else "横画面",
            color = Color(0xFF90CAF9)
        )
    }
}

/**
 * 発見リストの 1 行：ステータスドットとピアの名前を並べたカード。
 */
@Composable
private fun PeerRow(peer: Peer, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // 10dp rounded corners. padding comes after clickable, so the whole card, including its
    // padding, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1E1E1E))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot's colour is fixed and matches the header's waiting label; it does not change
        // from peer to peer.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(Color(0xFF00C853))
        )
        Spacer(Modifier.size(12.dp))
        Text(peer.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Asks the user to accept or reject a match request from peer. onDismissRequest is routed to
 * onReject, so any dismissal the dialog still reports is handled as a rejection rather than being
 * ignored.
 */
@Composable
private fun IncomingRequestDialog(peer: Peer, onAccept: () -> Unit, onReject: () -> Unit) {
    // 外側のタップや戻る操作では閉じず、「許可する」か「拒否する」で閉じる。
    AlertDialog(
        onDismissRequest = onReject,
        confirmButton = { TextButton(onClick = onAccept) { Text("許可する") } },
        dismissButton = { TextButton(onClick = onReject) { Text("拒否する") } },
        title = { Text("マッチングリクエスト") },
        text = { Text("「${peer.name}」から降参ボタンのマッチング、許可しますか？") },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            dismissOnBackPress = false,
        ),
    )
}

/**
 * Shows that a match request to peer is waiting for an answer. Whether it is shown depends only on
 * uiState.outgoingRequest. Pressing the button just calls onCancel, and the dialog goes away only
 * once the caller clears that field.
 */
@Composable
private fun OutgoingRequestDialog(peer: Peer, onCancel: () -> Unit) {
    // 外側のタップや戻る操作では閉じず、閉じる手段は取り消しボタンだけ。
    AlertDialog(
        onDismissRequest = { },
        confirmButton = { TextButton(onClick = onCancel) { Text("許可を待たずに戻る") } },
        title = { Text("マッチングリクエスト") },
        text = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner is indeterminate and keeps turning for as long as the dialog stays
                // in composition.
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.size(16.dp))
                Text("「${peer.name}」の許可を待っています")
            }
        },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            dismissOnBackPress = false,
        ),
    )
}
