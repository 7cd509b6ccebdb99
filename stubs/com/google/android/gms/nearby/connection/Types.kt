// Stand-in for Google's Nearby Connections library (play-services-nearby is not served here):
// the options, infos, codes, payload and callbacks that NearbyConnectionManager uses. See README.md.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Strategy private constructor() {
    companion object {
        @JvmField val P2P_STAR = Strategy()
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_STAR
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_STAR
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

/**
 * Holds only the name, while the library's ConnectionInfo also gives an authentication token and
 * whether the connection is incoming.
 */
class ConnectionInfo(val endpointName: String)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

class ConnectionResolution(val status: Status)

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_CONNECTION_REJECTED = 8004
}

class Payload private constructor(val type: Int, private val bytes: ByteArray?) {
    object Type {
        const val BYTES = 1
    }

    fun asBytes(): ByteArray? = bytes

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(Type.BYTES, bytes)
    }
}

/**
 * Carries nothing here, whereas the library's update reports the payload id, transfer status and
 * byte counts.
 */
class PayloadTransferUpdate

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
