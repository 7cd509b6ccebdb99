// Stand-in for Google's Nearby Connections library (play-services-nearby is not served here):
// only the members that NearbyConnectionManager calls. See README.md.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

/**
 * The context is ignored in this stub, while Google's library uses it to reach Play services.
 */
object Nearby {
    /** Each call is one more phone on the in-process radio, with an endpoint id of its own. */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}
