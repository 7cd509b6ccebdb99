/*
 * Lists the runtime permissions the app needs for the running API level, checks that all of them
 * are granted, and reports when location services must be on but are off.
 */
package com.torralia.button

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

/** API に応じた実行時パーミッション一覧 */
fun requiredRuntimePermissions(): Array<String> {
    val perms = mutableListOf<String>()
    // API 31 and above use the Bluetooth scan, advertise and connect permissions, while older
    // levels need location permissions instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        perms += Manifest.permission.BLUETOOTH_SCAN
        perms += Manifest.permission.BLUETOOTH_ADVERTISE
        perms += Manifest.permission.BLUETOOTH_CONNECT
    } else {
        perms += Manifest.permission.ACCESS_COARSE_LOCATION
        perms += Manifest.permission.ACCESS_FINE_LOCATION
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33 and above, the nearby Wi-Fi permission is added on top of the Bluetooth ones.
        perms += Manifest.permission.NEARBY_WIFI_DEVICES
    }
    return perms.toTypedArray()
}

fun hasAllPermissions(context: Context): Boolean =
    requiredRuntimePermissions().all {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

/** API28-30 で位置情報サービスが OFF なら true */
fun needsLocationServiceButOff(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return false
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
    // If the location service cannot be obtained, this reports false.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
    return !lm.isLocationEnabled
}
