/*
 * Runs a Nearby Connections session that advertises and discovers peers with the same service ID,
 * keeps a list of discovered peers keyed by endpoint name, and forms at most one matched
 * connection. A match starts either from an outgoing request or from an incoming request that the
 * user approves. Public calls such as start, pause, resume, requestMatch, accept/reject and
 * disconnect change the pending and matched fields, and the three callback objects move that state
 * forward as the library reports progress, passing each change on to the listener. Stale peers are
 * removed by sweeps: discovery is restarted under a new generation number, and after a settle
 * delay any entry that was not found again is pruned. Advertising and discovery stop once a match
 * forms and restart when it ends, unless the manager is paused.
 */
package com.torralia.button.nearby

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.torralia.button.Peer
import com.torralia.button.Protocol

/**
 * Nearby Connections を扱い、接続状態を一元管理する。
 *
 * アドバタイズ＋探索でピアを見つけ、接続要求と承諾で1対1のマッチを確立し、
 * マッチ中の相手とだけ降伏/確認メッセージをやり取りする。
 */
class NearbyConnectionManager(appContext: Context, private val listener: NearbyListener) {

    /**
     * Every advertising, discovery, connection and payload call goes through this one client,
     * which is built from the context passed in.
     */
    private val client: ConnectionsClient = Nearby.getConnectionsClient(appContext)

    // サービスIDはパッケージ名（同じアプリ同士だけが見つかる）
    private val serviceId = appContext.packageName

    // P2P_STAR で接続する
    private val strategy = Strategy.P2P_STAR

    /**
     * The delayed sweep and prune runnables are posted to this main-looper handler, and
     * cancelSweeps and refreshDiscovery remove them from it.
     */
    private val main = Handler(Looper.getMainLooper())

    // start() 済みか（stop で false に戻る）
    private var started = false

    // アドバタイズ/探索を動かしたい状態か（開始要求済みを含む）
    private var wantAdvertising = false
    /**
     * These flags are set before the asynchronous start finishes and cleared by halt. They make
     * the ensure methods idempotent, and the success listeners check them so that a start which
     * completes after a halt is stopped again.
     */
    private var wantDiscovering = false

    // 発見情報の世代管理: 探索の再始動（掃引）ごとに世代を進める
    private var generation: Long = 0
    /**
     * Holds the generation that was current at the latest sweep. When pruneRunnable fires, any
     * entry stamped with a lower generation is removed.
     */
    private var pruneTarget: Long = 0
    /**
     * Stays true from the moment a sweep is scheduled until its prune finishes. During that time
     * scheduleSweep does nothing, so a burst of newly found names leads to a single sweep.
     */
    private var sweepScheduled = false

    // 一時停止中は切断後の自動再開をしない
    private var paused = false

    // 自分の端末名（アドバタイズと接続要求で使う）
    private var localName: String = ""

    // 探索で見つかった相手: 端末名 → 端末情報＋世代。端末名で一意。
    private val discoveredByName = LinkedHashMap<String, Discovered>()

    // 接続処理中の相手: endpointId をキーにする
    private val pendingNames = mutableMapOf<String, String>()   // 接続処理中の相手名
    private val pendingOutgoing = mutableSetOf<String>()        // 自分が送った未回答要求
    private val acceptedIncoming = mutableSetOf<String>()       // 承諾済みで結果待ちの着信
    /**
     * Only one incoming request can wait for the user at a time, because busy causes
     * onConnectionInitiated to reject any later ones.
     */
    private var pendingIncoming: String? = null                 // 返事待ちの着信（1件のみ）
    /**
     * Non-null means a match exists. Payloads are accepted only from this endpoint, and sends go
     * only to it.
     */
    private var matchedEndpoint: String? = null

    // 遅延後に掃引を実行する
    private val runSweep = Runnable { runSweepNow() }

    // 掃引の仕上げ: 古い世代の発見を取り除く
    private val pruneRunnable = Runnable {
        // Example: with generation at 3, a sweep sets generation and pruneTarget to 4. Peers found
        // again after the restart are stamped 4 and kept, while entries still stamped 3 are
        // removed here.
        pruneOlderThan(pruneTarget)
        // The flag is cleared here rather than in runSweepNow, so new names cannot schedule
        // another sweep until the settle window has ended.
        sweepScheduled = false
    }

    /** マッチ済み・要求中・応答待ちの着信があるか（＝新規接続を受け付けない）。 */
    private val busy: Boolean
        get() = matchedEndpoint != null || pendingIncoming != null ||
            pendingOutgoing.isNotEmpty() || acceptedIncoming.isNotEmpty()

    /** アドバタイズと探索を開始する。 */
    fun start(myName: String) {
        // A repeated start is ignored, so a new name takes effect only after stop.
        if (started) return
        started = true
        // This must be set before advertising starts, because both startAdvertising and
        // requestConnection send localName.
        localName = myName
        startAdvertisingAndDiscovery()
    }

    /** すべて停止し、進行中の接続も切断する。 */
    fun stop() {
        started = false
        stopAdvertisingAndDiscovery()
        runCatching { client.stopAllEndpoints() }

        discoveredByName.clear()
        pendingNames.clear()
        pendingOutgoing.clear()
        acceptedIncoming.clear()
        pendingIncoming = null
        matchedEndpoint = null
    }

    /**
     * 一時停止。アドバタイズ/探索を止める（既存の接続は切断しない）。
     *
     * 戻り値は、アドバタイズまたは探索が動いていたか。
     */
    fun pause(): Boolean {
        // paused is set even when the manager is not started, so a later disconnect will not
        // restart advertising and discovery.
        paused = true
        if (!started) return false
        // The flags are read before stopAdvertisingAndDiscovery clears them.
        val wasRunning = wantAdvertising || wantDiscovering
        stopAdvertisingAndDiscovery()
        return wasRunning
    }

    /**
     * 再開。未マッチならアドバタイズ/探索を再開する。既存接続はそのまま。
     *
     * 戻り値は、停止中の状態から再開したか。
     */
    fun resume(): Boolean {
        paused = false
        // While a match exists, resume only clears paused, and advertising stays off until the
        // match ends.
        if (!started || matchedEndpoint != null) return false
        // This is true only when both flags were off, for example right after pause. If they were
        // already on, the ensure calls below do nothing and false is returned.
        val resumed = !wantAdvertising && !wantDiscovering
        startAdvertisingAndDiscovery()
        return resumed
    }

    /** 探索中なら待たずに掃引を実行する。 */
    fun refreshDiscovery() {
        if (!started || !wantDiscovering) return
        // The delayed sweep is removed so it cannot run a second time. Setting the flag stops
        // onEndpointFound from scheduling another sweep before this sweep's prune runs.
        main.removeCallbacks(runSweep)
        sweepScheduled = true
        runSweepNow()
    }

    /** 相手端末を指定して接続要求を出す（手動マッチ）。 */
    fun requestMatch(endpointId: String) {
        // A new request is refused while matched, while any request is pending, or while an
        // incoming request is waiting or has been accepted.
        if (busy) return
        // The endpoint is recorded before the request is sent, so that onConnectionInitiated
        // recognises it as outgoing and accepts it automatically.
        pendingOutgoing.add(endpointId)
        client.requestConnection(localName, endpointId, lifecycleCallback)
            .addOnFailureListener {
                // Removing the endpoint clears busy, so a new request can be made.
                pendingOutgoing.remove(endpointId)
                listener.onLog("\u63a5\u7d9a\u8981\u6c42\u306b\u5931\u6557: ${it.message}")
                listener.onMatchFailed("\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f")
            }
    }

    /** 未回答の発信要求を取り消す。 */
    fun cancelOutgoing() {
        // The set is copied first and then cleared. A later STATUS_OK for any of these endpoints
        // then counts as neither outgoing nor accepted, and onConnectionResult disconnects it.
        val targets = pendingOutgoing.toList()
        pendingOutgoing.clear()
        targets.forEach { ep -> runCatching { client.disconnectFromEndpoint(ep) } }
    }

    /** 着信要求を承諾して接続を確立する。 */
    fun acceptIncoming() {
        val ep = pendingIncoming ?: return
        pendingIncoming = null
        // The endpoint moves to acceptedIncoming, so busy stays true until onConnectionResult or
        // onDisconnected removes it.
        acceptedIncoming.add(ep)
        client.acceptConnection(ep, payloadCallback)
            .addOnFailureListener {
                acceptedIncoming.remove(ep)
                listener.onLog("\u63a5\u7d9a\u306e\u627f\u8a8d\u306b\u5931\u6557: ${it.message}")
                listener.onIncomingCanceled()
            }
    }

    /** 着信要求を却下する。 */
    fun rejectIncoming() {
        val ep = pendingIncoming ?: return
        pendingIncoming = null
        // No listener call is made. Because pendingIncoming is already null, a later REJECTED
        // result for this endpoint matches no branch in onConnectionResult.
        runCatching { client.rejectConnection(ep) }
    }

    /** マッチ中の接続を切断し、一時停止中でなければアドバタイズ/探索を再開する。 */
    fun disconnect() {
        val ep = matchedEndpoint ?: return
        // The field is cleared first, so a later onDisconnected for this endpoint does not take
        // the matched branch and report the end a second time.
        matchedEndpoint = null
        runCatching { client.disconnectFromEndpoint(ep) }
        if (!paused) startAdvertisingAndDiscovery()
        listener.onMatchEnded()
    }

    /** 降伏を接続先へ送信する。マッチ中なら true。 */
    fun sendSurrender(effectId: Int): Boolean {
        // A true result only means the payload was handed to sendPayload, not that it was
        // delivered.
        val ep = matchedEndpoint ?: return false
        client.sendPayload(ep, Payload.fromBytes(Protocol.encodeSurrender(effectId)))
        return true
    }

    /** 受信の確認（ACK）を相手へ返す。 */
    fun sendAck() {
        val ep = matchedEndpoint ?: return
        client.sendPayload(ep, Payload.fromBytes(Protocol.encodeAck()))
    }

    // ── アドバタイズ / 探索の開始・停止 ──────────────────────────

    /** アドバタイズと探索を開始する（冪等）。 */
    private fun startAdvertisingAndDiscovery() {
        ensureAdvertising()
        ensureDiscovering()
    }

    /** アドバタイズ/探索と掃引を止め、ピア一覧も空にする。 */
    private fun stopAdvertisingAndDiscovery() {
        // Cancelling the timers also resets sweepScheduled, so the next discovery session can
        // schedule sweeps again.
        cancelSweeps()
        haltAdvertising()
        haltDiscovering()
        // The listener is told about an empty list only when there were peers to remove.
        if (discoveredByName.isNotEmpty()) {
            discoveredByName.clear()
            listener.onPeersChanged(emptyList())
        }
    }

    /** アドバタイズ: 冪等。他者から見つけてもらう。 */
    private fun ensureAdvertising() {
        // The flag is not reset when starting fails, so ensureAdvertising tries again only after
        // haltAdvertising has cleared it.
        if (wantAdvertising) return
        wantAdvertising = true
        val options = AdvertisingOptions.Builder().setStrategy(strategy).build()
        client.startAdvertising(localName, serviceId, lifecycleCallback, options)
            .addOnSuccessListener {
                // 開始完了前に停止された場合は止め直す
                if (!wantAdvertising) runCatching { client.stopAdvertising() }
            }
            .addOnFailureListener {
                // A failure is logged only while advertising is still wanted; failures that arrive
                // after a halt are dropped.
                if (wantAdvertising) listener.onLog("\u5e83\u544a\u958b\u59cb\u306b\u5931\u6557: ${it.message}")
            }
    }

    private fun haltAdvertising() {
        wantAdvertising = false
        runCatching { client.stopAdvertising() }
    }

    /** 探索: 冪等。相手を見つける。 */
    private fun ensureDiscovering() {
        if (wantDiscovering) return
        wantDiscovering = true
        issueStartDiscovery()
    }

    /** 掃引の核: 探索だけを止めて再始動する（アドバタイズは維持）。 */
    private fun restartDiscoveryOnly() {
        if (!wantDiscovering) return
        // Discovered entries are kept across the restart, so peers stay listed until the prune
        // decides whether they were found again.
        runCatching { client.stopDiscovery() }
        issueStartDiscovery()
    }

    private fun issueStartDiscovery() {
        val options = DiscoveryOptions.Builder().setStrategy(strategy).build()
        client.startDiscovery(serviceId, discoveryCallback, options)
            .addOnSuccessListener {
                // 開始完了前に停止された場合は止め直す
                if (!wantDiscovering) runCatching { client.stopDiscovery() }
            }
            .addOnFailureListener {
                // As with advertising, a start failure is logged only while discovery is still
                // wanted.
                if (wantDiscovering) listener.onLog("\u63a2\u7d22\u958b\u59cb\u306b\u5931\u6557: ${it.message}")
            }
    }

    private fun haltDiscovering() {
        wantDiscovering = false
        runCatching { client.stopDiscovery() }
    }

    /** 探索の掃引を遅延して予約する（予約済みなら何もしない）。 */
    private fun scheduleSweep() {
        if (sweepScheduled) return
        sweepScheduled = true
        // The sweep runs 1.2 s after the first new name, so names that arrive close together share
        // one sweep.
        main.postDelayed(runSweep, SWEEP_DEBOUNCE_MS)
    }

    private fun runSweepNow() {
        // If discovery was halted in the meantime, the schedule flag is released without doing a
        // restart.
        if (!wantDiscovering) {
            sweepScheduled = false
            return
        }
        generation += 1                  // 新しい世代
        pruneTarget = generation
        restartDiscoveryOnly()           // 再始動後に見つかった相手は新しい世代になる
        // Any earlier prune is replaced, so only the latest generation is used as the cutoff, 4 s
        // after the restart.
        main.removeCallbacks(pruneRunnable)
        main.postDelayed(pruneRunnable, SWEEP_SETTLE_MS)
    }

    /** 世代 < target の発見を回収（再発見で世代が上がった相手は保持）。 */
    private fun pruneOlderThan(target: Long) {
        val before = discoveredByName.size
        // Entries are removed through the map's live entry view, which keeps the name order of the
        // surviving peers.
        discoveredByName.entries.removeAll { it.value.generation < target }
        // The listener is notified only when at least one entry was removed.
        if (discoveredByName.size != before) listener.onPeersChanged(peerList())
    }

    private fun cancelSweeps() {
        main.removeCallbacks(runSweep)
        main.removeCallbacks(pruneRunnable)
        sweepScheduled = false
    }

    /**
     * The peer list follows the map's insertion order. Finding an existing name again updates its
     * value without moving it.
     */
    private fun peerList(): List<Peer> =
        discoveredByName.map { (name, d) -> Peer(d.endpointId, name) }

    private data class Discovered(val endpointId: String, val generation: Long)

    // ── 探索コールバック ────────────────────────

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Endpoints that report a different service ID are ignored.
            if (info.serviceId != serviceId) return
            val name = info.endpointName
            // Entries are keyed by name, so the same name found under a new endpointId replaces
            // the old id instead of adding a second row.
            val isNewName = !discoveredByName.containsKey(name)
            val hadPeers = discoveredByName.isNotEmpty()
            // 見つかった相手は現在の世代に更新（掃引での回収対象から外す）
            discoveredByName[name] = Discovered(endpointId, generation)
            // The listener is notified on every find, including finds that only refresh the
            // generation of an existing entry.
            listener.onPeersChanged(peerList())
            // 既にピアがいるところへ新しい名前が加わったときだけ掃引を予約する
            if (isNewName && hadPeers && wantDiscovering) scheduleSweep()
        }

        override fun onEndpointLost(endpointId: String) {
            // The map is keyed by name, so this is a linear search by id. A loss for an old id
            // that has since been replaced under the same name finds nothing and changes nothing.
            val entry = discoveredByName.entries
                .firstOrNull { it.value.endpointId == endpointId } ?: return
            discoveredByName.remove(entry.key)
            listener.onPeersChanged(peerList())
        }
    }

    // ── 接続ライフサイクル ────────────────────────

    private val lifecycleCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // The name is kept for the log line and the Peer passed to the listener when the
            // connection result arrives.
            pendingNames[endpointId] = info.endpointName
            // The outgoing check must come first, because a pending outgoing request also makes
            // busy true.
            if (endpointId in pendingOutgoing) {
                // 自分が要求した相手なら自動で承諾する
                client.acceptConnection(endpointId, payloadCallback)
                    .addOnFailureListener {
                        pendingOutgoing.remove(endpointId)
                        listener.onLog("\u63a5\u7d9a\u306e\u627f\u8a8d\u306b\u5931\u6557: ${it.message}")
                        listener.onMatchFailed("\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f")
                    }
            } else if (busy) {
                // 取り込み中の着信は拒否する
                runCatching { client.rejectConnection(endpointId) }
            } else {
                // 着信: ユーザーの承諾を待つ
                pendingIncoming = endpointId
                listener.onIncomingRequest(Peer(endpointId, info.endpointName))
            }
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // All three membership checks are done and cleared before the status is examined, so
            // busy reflects the result in every branch.
            val wasOutgoing = pendingOutgoing.remove(endpointId)
            val wasAccepted = acceptedIncoming.remove(endpointId)
            val wasIncoming = pendingIncoming == endpointId
            if (wasIncoming) pendingIncoming = null

            when (result.status.statusCode) {
                ConnectionsStatusCodes.STATUS_OK -> {
                    // This covers connections from a cancelled outgoing request, or from an
                    // incoming request that was rejected or never answered, that still completed.
                    if (!wasOutgoing && !wasAccepted) {
                        // 要求も承諾もしていない接続は切断する
                        runCatching { client.disconnectFromEndpoint(endpointId) }
                        if (wasIncoming) listener.onIncomingCanceled()
                    } else {
                        matchedEndpoint = endpointId
                        val name = pendingNames[endpointId] ?: endpointId
                        listener.onLog("\u63a5\u7d9a\u6e08\u307f: $name")
                        // This also empties the peer list and sends the listener an empty list
                        // before onMatched is called.
                        stopAdvertisingAndDiscovery()   // マッチ確立でアドバタイズ/探索を止める
                        listener.onMatched(Peer(endpointId, name))
                    }
                }
                ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> {
                    when {
                        wasOutgoing -> {
                            listener.onLog("\u30de\u30c3\u30c1\u30f3\u30b0\u304c\u62d2\u5426\u3055\u308c\u307e\u3057\u305f")
                            listener.onMatchFailed("\u30de\u30c3\u30c1\u30f3\u30b0\u304c\u62d2\u5426\u3055\u308c\u307e\u3057\u305f")
                        }
                        // An incoming connection that was rejected, whether waiting or already
                        // accepted, is reported as a cancelled incoming request.
                        wasAccepted || wasIncoming -> listener.onIncomingCanceled()
                    }
                }
                else -> {
                    // Any other status is logged with its numeric code, then routed the same way
                    // as a rejection.
                    listener.onLog("\u63a5\u7d9a\u30a8\u30e9\u30fc (code=${result.status.statusCode})")
                    when {
                        wasOutgoing -> listener.onMatchFailed("\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f")
                        wasAccepted || wasIncoming -> listener.onIncomingCanceled()
                    }
                }
            }
            // The stored name is dropped whatever the outcome, because only the result handling
            // above uses it.
            pendingNames.remove(endpointId)
        }

        override fun onDisconnected(endpointId: String) {
            when {
                // The match is checked first, then the outgoing, waiting and accepted incoming
                // states, and at most one branch runs.
                endpointId == matchedEndpoint -> {
                    matchedEndpoint = null
                    listener.onLog("\u5207\u65ad\u3055\u308c\u307e\u3057\u305f")
                    // 開始済みで一時停止中でなければ再開する
                    if (started && !paused) startAdvertisingAndDiscovery()
                    listener.onMatchEnded()
                }
                endpointId in pendingOutgoing -> {
                    pendingOutgoing.remove(endpointId)
                    listener.onMatchFailed("\u5207\u65ad\u3055\u308c\u307e\u3057\u305f")
                }
                endpointId == pendingIncoming -> {
                    pendingIncoming = null
                    listener.onIncomingCanceled()
                }
                endpointId in acceptedIncoming -> {
                    acceptedIncoming.remove(endpointId)
                    listener.onIncomingCanceled()
                }
            }
            pendingNames.remove(endpointId)
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Only byte payloads are handled; any other payload type is dropped.
            if (payload.type != Payload.Type.BYTES) return
            // マッチ済みの端末からのみ受理する
            if (endpointId != matchedEndpoint) return
            val data = payload.asBytes() ?: return
            // The decoded type and effectId are passed unchanged to the listener.
            val msg = Protocol.decode(data)
            listener.onMessage(msg.type, msg.effectId)
        }

        // Transfer progress is not tracked, because byte payloads are read completely in
        // onPayloadReceived.
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    private companion object {
        // 掃引の遅延と、掃引後に古い発見を取り除くまでの待ち時間
        const val SWEEP_DEBOUNCE_MS = 1_200L
        const val SWEEP_SETTLE_MS = 4_000L
    }
}
