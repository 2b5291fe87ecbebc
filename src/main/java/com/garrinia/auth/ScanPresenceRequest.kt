/*
 * Presence request body holding a list of WiFi scans and, optionally, the network currently
 * connected.
 */
package com.garrinia.auth

data class ScanPresenceRequest(
    val scans: List<WifiScan>,
    val connectedWifi: WifiScan? = null
)
