// Stand-in for Google's Nearby Connections library (play-services-nearby is not served here):
// the members that NearbyConnectionManager calls, carried between the clients of one process as the
// radio would carry them between phones. Callbacks arrive later, on the main looper. See README.md.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ConnectionsClient internal constructor() {
    private val endpointId = "%04X".format(++lastEndpoint)
    private var advertising: Advertisement? = null
    private var discovery: Discovery? = null

    init {
        clients += this
    }

    /**
     * The options, strategy included, are ignored here: only the service id must match. Google's
     * library also requires the same strategy on both sides.
     */
    fun startAdvertising(
        name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions,
    ): Task<Void> {
        if (advertising != null) return failed("already advertising")
        val ad = Advertisement(name, serviceId, callback)
        advertising = ad
        clients.forEach { other -> other.discovery?.let { other.report(it, this, ad) } }
        return done()
    }

    fun stopAdvertising() {
        val ad = advertising ?: return
        advertising = null
        for (other in clients) {
            val d = other.discovery?.takeIf { other !== this && it.serviceId == ad.serviceId } ?: continue
            post { if (other.discovery === d) d.callback.onEndpointLost(endpointId) }
        }
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        if (discovery != null) return failed("already discovering")
        val d = Discovery(serviceId, callback)
        discovery = d
        clients.forEach { other -> other.advertising?.let { report(d, other, it) } }
        return done()
    }

    fun stopDiscovery() {
        discovery = null
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val target = clients.firstOrNull { it.endpointId == endpointId && it !== this }
        val ad = target?.advertising ?: return failed("unknown endpoint $endpointId")
        if (linkTo(endpointId) != null) return failed("already connecting to $endpointId")
        val link = Link(Side(this, name, callback), Side(target, ad.name, ad.callback))
        links += link
        post {
            if (link in links) link.sides.forEach {
                val other = link.other(it)
                it.callback.onConnectionInitiated(other.client.endpointId, ConnectionInfo(other.name))
            }
        }
        return done()
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> {
        val link = linkTo(endpointId)?.takeIf { !it.connected } ?: return failed("no request from $endpointId")
        link.side(this).payloadCallback = payloadCallback
        if (link.sides.all { it.payloadCallback != null }) {
            link.connected = true
            resolve(link, ConnectionsStatusCodes.STATUS_OK)
        }
        return done()
    }

    fun rejectConnection(endpointId: String): Task<Void> {
        val link = linkTo(endpointId)?.takeIf { !it.connected } ?: return failed("no request from $endpointId")
        links -= link
        resolve(link, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)
        return done()
    }

    fun disconnectFromEndpoint(endpointId: String) {
        val link = linkTo(endpointId) ?: return
        links -= link
        val other = link.other(link.side(this))
        post { other.callback.onDisconnected(this.endpointId) }
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val link = linkTo(endpointId)?.takeIf { it.connected } ?: return failed("not connected to $endpointId")
        val other = link.other(link.side(this))
        // Only onPayloadReceived is called here. Google's library also reports progress through
        // onPayloadTransferUpdate on both ends, which never happens in this stub.
        post { other.payloadCallback?.onPayloadReceived(this.endpointId, payload) }
        return done()
    }

    fun stopAllEndpoints() {
        stopAdvertising()
        stopDiscovery()
        links.filter { link -> link.sides.any { it.client === this } }
            .forEach { disconnectFromEndpoint(it.other(it.side(this)).client.endpointId) }
    }

    /** Tells [d], later, of [target]'s advertisement, if both still stand then. */
    private fun report(d: Discovery, target: ConnectionsClient, ad: Advertisement) {
        if (target === this || d.serviceId != ad.serviceId) return
        post {
            if (discovery === d && target.advertising === ad) {
                d.callback.onEndpointFound(target.endpointId, DiscoveredEndpointInfo(ad.serviceId, ad.name))
            }
        }
    }

    private fun linkTo(endpointId: String): Link? = links.firstOrNull { link ->
        link.sides.any { it.client === this } && link.sides.any { it.client.endpointId == endpointId }
    }

    private class Advertisement(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

    private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)

    /** One end of a connection: the name that the other end sees, and the payload callback once accepted. */
    private class Side(val client: ConnectionsClient, val name: String, val callback: ConnectionLifecycleCallback) {
        var payloadCallback: PayloadCallback? = null
    }

    private class Link(requester: Side, target: Side) {
        val sides = listOf(requester, target)
        var connected = false
        fun side(client: ConnectionsClient) = sides.first { it.client === client }
        fun other(side: Side) = sides.first { it !== side }
    }

    private companion object {
        var lastEndpoint = 0
        val clients = mutableListOf<ConnectionsClient>()
        val links = mutableListOf<Link>()

        fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        fun resolve(link: Link, code: Int) = post {
            link.sides.forEach { it.callback.onConnectionResult(link.other(it).client.endpointId, ConnectionResolution(Status(code))) }
        }

        fun done(): Task<Void> = Tasks.forResult(null)

        /**
         * Failed tasks here carry a plain Exception, whereas Google's library fails them with an
         * ApiException holding a status code.
         */
        fun failed(message: String): Task<Void> = Tasks.forException(Exception(message))
    }
}
