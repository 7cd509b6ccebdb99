/*
 * Holds the app's whole UI state as one Compose state value and replaces it with a copy on every
 * change. Public methods called by the screen go out to NearbyConnectionManager, and its
 * NearbyListener callbacks come back here to update the state. Every timer (request timeouts,
 * notices, returns to a screen, the refresh spinner) is a named Runnable on one main-looper
 * Handler. Each timer is removed before it is posted again, so only one copy of it is pending.
 * start() must run before the Nearby-driven flow, and stop() or editName() drop every pending
 * timer at once.
 */
package com.torralia.button

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torralia.button.nearby.NearbyConnectionManager
import com.torralia.button.nearby.NearbyListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * アプリの唯一の状態所有者兼制御ロジック。
 *
 * 画面はこの [uiState] を購読して描画する。
 * [NearbyConnectionManager] のコールバックを状態へ照らし合わせ、タイムアウトや
 * 一時表示といったタイマー処理をすべて担う。
 */
class AppController(context: Context) : NearbyListener {
    private val appContext: Context = context.applicationContext
    /**
     * Every delayed Runnable below is posted here, so they run on the main thread, and
     * removeCallbacksAndMessages(null) clears all of them together.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    private val feedback = Feedback(appContext)
    private val nameStore = PlayerNameStore(appContext)
    private val orientationStore = OrientationStore(appContext)
    private val effectStore = EffectSelectionStore(appContext)

    // 画面が購読するUI状態。更新はこのクラスだけが行う。
    var uiState: UiState by mutableStateOf(UiState())
        private set

    private val nearby = NearbyConnectionManager(appContext, this)

    // SURRENDERボタンで次に順送りで使う演出番号。永続化しない。
    private var nextEffectId = Effect.MIN

    // 受信演出・送信表示から接続画面へ戻す。
    private val returnToConnected = Runnable {
        // 画面から抜けるタイミングで音を止める。
        // RECEIVED 以外（解除直後の DISCONNECTED_NOTICE など）に
        // 切り替わった場合も音は止める。
        feedback.stopSound()
        // Only RECEIVED or CONNECTED fall back to CONNECTED with sendState IDLE, so a late timer
        // leaves DISCONNECTED_NOTICE or DISCOVERY untouched.
        if (uiState.screen == ScreenMode.RECEIVED || uiState.screen == ScreenMode.CONNECTED) {
            uiState = uiState.copy(screen = ScreenMode.CONNECTED, sendState = SendState.IDLE)
        }
    }

    // 解除通知を一定時間表示してから初期画面に戻る。
    private val returnToDiscovery = Runnable {
        // Clears matchedPeerName, which stays visible during the disconnect notice.
        uiState = uiState.copy(screen = ScreenMode.DISCOVERY, matchedPeerName = "")
    }

    private val clearMatchFailed = Runnable { uiState = uiState.copy(matchFailedMessage = null) }
    private val stopRefreshSpinner = Runnable { uiState = uiState.copy(isRefreshing = false) }

    /**
     * Fires REQUEST_TIMEOUT_MS (20 s) after requestMatch. The null check makes it a no-op if the
     * request was already resolved without this timer being removed.
     */
    private val outgoingTimeout = Runnable {
        if (uiState.outgoingRequest != null) {
            nearby.cancelOutgoing()
            uiState = uiState.copy(outgoingRequest = null)
            // The failure text then shows for MATCH_FAILED_NOTICE_MS (3 s) through
            // showMatchFailed.
            showMatchFailed("応答がありませんでした")
        }
    }

    /**
     * Rejects an unanswered incoming request after 20 s instead of leaving the peer waiting.
     */
    private val incomingTimeout = Runnable {
        if (uiState.incomingRequest != null) {
            nearby.rejectIncoming()
            uiState = uiState.copy(incomingRequest = null)
            log("申請がタイムアウトしました")
        }
    }

    /**
     * Guards start() against running twice. stop() resets it so start() can run again.
     */
    private var started = false

    init {
        // 保存済みの向き・演出選択が有効なまま初期画面を組み立てる。
        uiState = uiState.copy(
            isLandscape = orientationStore.isLandscape(),
            enabledEffects = effectStore.get(),
        )
    }

    /** アプリ起動時に一度だけ呼ぶ。名前の有無で登録画面か初期画面かを決める。 */
    fun start() {
        if (started) return
        started = true
        val existingName = nameStore.getName()
        if (existingName == null) {
            // 名前未登録なら登録画面を出す。起動と同時に接続待機は開始しない。
            uiState = uiState.copy(screen = ScreenMode.NAME_REGISTRATION)
        } else {
            uiState = uiState.copy(myName = existingName, screen = ScreenMode.DISCOVERY)
            startNearby(existingName)
        }
    }

    /** アプリ破棄時に呼ぶ。タイマー・Nearby・サウンドをすべて止める。 */
    fun stop() {
        started = false
        // Removes every pending timer before Nearby and sound are shut down, so no Runnable
        // touches state afterwards.
        handler.removeCallbacksAndMessages(null)
        nearby.stop()
        feedback.release()
    }

    /** フォアグラウンド復帰時。接続待機を再開する。 */
    fun onEnterForeground() {
        // pause() and resume() return a Boolean, and a log line is written only when it is true.
        if (nearby.resume()) log("フォアグラウンド: 待機を再開")
    }

    /** バックグラウンド時。接続待機を一時停止する。 */
    fun onEnterBackground() {
        if (nearby.pause()) log("バックグラウンド: 待機を一時停止")
    }

    /** 名前登録確定。整形して保存し、接続待機を開始する。 */
    fun registerName(rawName: String) {
        // Invalid names are ignored silently, and the screen stays on registration.
        if (!PlayerNameStore.isValid(rawName)) return
        val name = PlayerNameStore.sanitize(rawName)
        nameStore.setName(name)
        uiState = uiState.copy(myName = name, screen = ScreenMode.DISCOVERY)
        startNearby(name)
    }

    /** 「名前を編集」。接続待機を停止して名前登録画面を開く。 */
    fun editName() {
        // Pending timeouts are dropped together with the requests they guard, so none can fire
        // against the cleared fields below.
        handler.removeCallbacksAndMessages(null)
        nearby.stop()
        uiState = uiState.copy(
            screen = ScreenMode.NAME_REGISTRATION,
            peers = emptyList(),
            incomingRequest = null,
            outgoingRequest = null,
            matchFailedMessage = null,
            isRefreshing = false,
        )
    }

    /** リフレッシュボタン。初期画面でのみ有効で、周辺探索をやり直す。 */
    fun refreshDiscovery() {
        // Taps are ignored while the spinner is shown, so discovery is not restarted again within
        // the 1.2 s window.
        if (uiState.screen != ScreenMode.DISCOVERY || uiState.isRefreshing) return
        uiState = uiState.copy(isRefreshing = true)
        nearby.refreshDiscovery()
        // The spinner is purely timed: it clears after REFRESH_SPINNER_MS whatever discovery
        // finds.
        handler.removeCallbacks(stopRefreshSpinner)
        handler.postDelayed(stopRefreshSpinner, REFRESH_SPINNER_MS)
    }

    /** 向きボタン。縦↔横を切り替え、選択を保存する（次回起動時にも維持）。 */
    fun toggleOrientation() {
        val next = !uiState.isLandscape
        orientationStore.setLandscape(next)
        uiState = uiState.copy(isLandscape = next)
    }

    private fun startNearby(name: String) {
        log("接続待機を開始")
        // 位置情報サービスがOFFならログで知らせる（接続待機は開始する）。
        if (needsLocationServiceButOff(appContext)) {
            log("⚠ 位置情報サービスをONにしてください")
        }
        nearby.start(name)
    }

    /** プレイヤー一覧のタップ → 対戦申請を送る。 */
    fun requestMatch(peer: Peer) {
        if (uiState.screen != ScreenMode.DISCOVERY) return
        // 送信待ち・受信待ちが立っている間は新たなタップを受け付けない。
        if (uiState.outgoingRequest != null || uiState.incomingRequest != null) return

        // Starting a new request hides any earlier failure message and cancels its pending clear.
        uiState = uiState.copy(outgoingRequest = peer, matchFailedMessage = null)
        handler.removeCallbacks(clearMatchFailed)
        log("「${peer.name}」に申請")
        nearby.requestMatch(peer.endpointId)

        handler.removeCallbacks(outgoingTimeout)
        handler.postDelayed(outgoingTimeout, REQUEST_TIMEOUT_MS)
    }

    /**
     * Removes the timeout first so it cannot fire after the cancel. No screen check is made here.
     */
    fun cancelOutgoing() {
        handler.removeCallbacks(outgoingTimeout)
        nearby.cancelOutgoing()
        uiState = uiState.copy(outgoingRequest = null)
    }

    fun acceptIncoming() {
        handler.removeCallbacks(incomingTimeout)
        nearby.acceptIncoming()
        uiState = uiState.copy(incomingRequest = null)
    }

    fun rejectIncoming() {
        handler.removeCallbacks(incomingTimeout)
        nearby.rejectIncoming()
        uiState = uiState.copy(incomingRequest = null)
    }

    /** 対戦解除ボタン。画面の戻りは onMatchEnded で行う。 */
    fun disconnect() {
        // Only asks Nearby to disconnect. The screen changes once onMatchEnded arrives.
        nearby.disconnect()
    }

    /** SURRENDERボタン：選択演出が1つ以上あれば集合から1つを順送りで選んで送信する。 */
    fun onSurrenderButton() {
        // Presses during SENDING or ACKED are ignored until returnToConnected resets sendState to
        // IDLE.
        if (uiState.screen != ScreenMode.CONNECTED || uiState.sendState != SendState.IDLE) return
        val enabled = uiState.enabledEffects
        if (enabled.isEmpty()) return // 有効な送信演出が0なら送らない
        val id = Effect.firstEnabledFrom(nextEffectId, enabled)
        // nextEffectId moves on only after a successful send, so a refused send retries the same
        // effect on the next press.
        if (sendEffect(id)) nextEffectId = Effect.firstEnabledAfter(id, enabled)
    }

    /** サウンドボード上の各ボタン。選択状態に関係なく、押した演出を送る。 */
    fun onEffectButton(effectId: Int) {
        if (uiState.screen != ScreenMode.CONNECTED || uiState.sendState != SendState.IDLE) return
        // Unlike the SURRENDER button, this ignores enabledEffects and leaves nextEffectId where
        // it is.
        sendEffect(Effect.sanitize(effectId))
    }

    /** サウンドボードのトグル。集合を更新して永続化する（次回起動時にも維持）。 */
    fun toggleEffectEnabled(effectId: Int) {
        val id = Effect.sanitize(effectId)
        val current = uiState.enabledEffects
        // Example: with current holding 1 and 3, toggling 3 leaves only 1, and toggling 2 adds 2.
        // The membership check keeps an id from being added twice.
        val next = if (id in current) current - id else current + id
        effectStore.set(next)
        uiState = uiState.copy(enabledEffects = next)
    }

    /**
     * Returns false with no state change when Nearby refuses the send. On success it shows SENDING
     * and schedules a 5 s fallback return, which an ACK replaces with a 3 s one.
     */
    private fun sendEffect(effectId: Int): Boolean {
        if (!nearby.sendSurrender(effectId)) {
            log("未接続のため送信できません")
            return false
        }
        feedback.vibrateShort()
        log("SURRENDER送信 (演出$effectId)")
        uiState = uiState.copy(sendState = SendState.SENDING, sentEffectId = effectId)
        handler.removeCallbacks(returnToConnected)
        handler.postDelayed(returnToConnected, SENDING_TIMEOUT_MS)
        return true
    }

    /** 受信演出の終了。受信演出画面の表示中なら自動復帰を待たずに接続画面へ戻す。 */
    fun onReceivedEffectFinished() {
        if (uiState.screen != ScreenMode.RECEIVED) return
        // The pending timer is removed before running the Runnable directly, so it does not run a
        // second time later.
        handler.removeCallbacks(returnToConnected)
        returnToConnected.run()
    }

    // --- NearbyListener ---

    override fun onLog(message: String) = log(message)

    override fun onPeersChanged(peers: List<Peer>) {
        // The peer list is replaced whole on each callback.
        uiState = uiState.copy(peers = peers)
    }

    override fun onIncomingRequest(peer: Peer) {
        // A second incoming request overwrites the first and restarts the 20 s timeout.
        uiState = uiState.copy(incomingRequest = peer)
        log("「${peer.name}」から申請")
        handler.removeCallbacks(incomingTimeout)
        handler.postDelayed(incomingTimeout, REQUEST_TIMEOUT_MS)
    }

    override fun onIncomingCanceled() {
        // The timeout is removed even when no request is pending.
        handler.removeCallbacks(incomingTimeout)
        if (uiState.incomingRequest != null) {
            uiState = uiState.copy(incomingRequest = null)
            log("申請が取り消されました")
        }
    }

    override fun onMatched(peer: Peer) {
        handler.removeCallbacks(outgoingTimeout)
        handler.removeCallbacks(incomingTimeout)
        // Also cancels a pending return to DISCOVERY, so a match made during the disconnect notice
        // is not overridden 3 s later.
        handler.removeCallbacks(returnToDiscovery)
        uiState = uiState.copy(
            screen = ScreenMode.CONNECTED,
            incomingRequest = null,
            outgoingRequest = null,
            matchedPeerName = peer.name,
            sendState = SendState.IDLE,
            matchFailedMessage = null,
        )
        log("マッチ成立: ${peer.name}")
    }

    override fun onMatchFailed(reason: String) {
        handler.removeCallbacks(outgoingTimeout)
        // Only the outgoing request is cleared. A pending incoming request stays as it is.
        uiState = uiState.copy(outgoingRequest = null)
        showMatchFailed(reason)
    }

    override fun onMatchEnded() {
        // A pending return to CONNECTED must not land after this, and any playing sound is cut
        // off.
        handler.removeCallbacks(returnToConnected)
        feedback.stopSound()
        uiState = uiState.copy(
            screen = ScreenMode.DISCONNECTED_NOTICE,
            incomingRequest = null,
            outgoingRequest = null,
            sendState = SendState.IDLE,
        )
        log("解除されました")
        handler.removeCallbacks(returnToDiscovery)
        // The notice stays for DISCONNECTED_NOTICE_MS (3 s), then returnToDiscovery clears the
        // peer name.
        handler.postDelayed(returnToDiscovery, DISCONNECTED_NOTICE_MS)
    }

    override fun onMessage(type: MessageType, effectId: Int) {
        when (type) {
            MessageType.SURRENDER -> {
                // 演出表示中に追加でSURRENDERが来たら、ACKは返すが表示は上書きしない。
                nearby.sendAck()
                log("ACK返信")
                if (uiState.screen == ScreenMode.RECEIVED) {
                    log("演出表示中のため受信演出をスキップ")
                    return
                }

                val id = Effect.sanitize(effectId)
                log("SURRENDER受信 (演出$id)")
                feedback.vibrateLong()
                // 動画演出は画面側が音声を出すので、画像演出だけ効果音を鳴らす。
                if (!Effect.isVideo(id)) feedback.playEffectSound(id)
                uiState = uiState.copy(screen = ScreenMode.RECEIVED, receivedEffectId = id)
                // 自動復帰は保険。演出終了時の onReceivedEffectFinished でも戻る。
                handler.removeCallbacks(returnToConnected)
                // The fallback delay is taken per effect from Effect.durationMs.
                handler.postDelayed(returnToConnected, Effect.durationMs(id))
            }
            MessageType.ACK -> {
                log("ACK受信")
                // Sets ACKED whatever the current sendState, and swaps the 5 s sending fallback
                // for a 3 s timer.
                uiState = uiState.copy(sendState = SendState.ACKED)
                // ACK表示の後、通常状態へ自動復帰する。
                handler.removeCallbacks(returnToConnected)
                handler.postDelayed(returnToConnected, SENT_ACKED_DURATION_MS)
            }
            MessageType.UNKNOWN -> log("不明なメッセージを受信")
        }
    }

    private fun showMatchFailed(reason: String) {
        // A newer failure replaces the old text and restarts the 3 s clear timer.
        uiState = uiState.copy(matchFailedMessage = reason)
        handler.removeCallbacks(clearMatchFailed)
        handler.postDelayed(clearMatchFailed, MATCH_FAILED_NOTICE_MS)
    }

    private fun log(message: String) {
        val entry = LogEntry(
            id = logSeq++,
            time = timeFormat.format(Date()),
            message = message,
        )
        // Keeps only the newest MAX_LOGS entries. For example, with 60 entries already present,
        // the oldest is dropped when the 61st arrives.
        val logs = (uiState.logs + entry).takeLast(MAX_LOGS)
        uiState = uiState.copy(logs = logs)
    }

    /**
     * Increases once per entry and is never reset, so log ids stay unique after old entries are
     * dropped.
     */
    private var logSeq = 0L

    /**
     * All durations are milliseconds passed to postDelayed, and MAX_LOGS is an entry count.
     */
    private companion object {
        const val REQUEST_TIMEOUT_MS = 20_000L
        const val MATCH_FAILED_NOTICE_MS = 3_000L
        const val DISCONNECTED_NOTICE_MS = 3_000L
        const val SENDING_TIMEOUT_MS = 5_000L
        const val SENT_ACKED_DURATION_MS = 3_000L
        const val MAX_LOGS = 60
        const val REFRESH_SPINNER_MS = 1_200L
    }
}
