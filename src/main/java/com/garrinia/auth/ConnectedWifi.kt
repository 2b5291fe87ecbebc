/*
 * Reads the BSSID and signal strength of the Wi-Fi network the device has joined. It returns null
 * as soon as any requirement fails.
 */
package com.garrinia.auth

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object ConnectedWifi {
    fun hasPermission(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun read(context: Context): WifiScan? {
        if (!hasPermission(context)) return null
        // The location permission alone is not enough: location services must also be switched on,
        // or no reading is taken.
        if (context.getSystemService(LocationManager::class.java)?.let(LocationManagerCompat::isLocationEnabled) != true) {
            return null
        }

        val manager = context.applicationContext.getSystemService(WifiManager::class.java)
            ?: return null
        if (!manager.isWifiEnabled) return null
        // If connectionInfo throws SecurityException, the result is treated the same as having no
        // connection.
        val info = try {
            manager.connectionInfo
        } catch (_: SecurityException) {
            return null
        } ?: return null
        // Only a fully associated link with RSSI from -85 to -20 dBm inclusive counts. For
        // example, -90 returns null.
        if (info.supplicantState != SupplicantState.COMPLETED || info.rssi !in -85..-20) {
            return null
        }
        // Placeholder BSSIDs are reported when the real address is hidden
        val bssid = info.bssid
            ?.lowercase()
            ?.takeUnless { it == "02:00:00:00:00:00" || it == "00:00:00:00:00:00" }
            ?: return null
        // macAddress holds the lowercased BSSID, which has already been checked against the
        // placeholders.
        return WifiScan(bssid, info.rssi)
    }
}
