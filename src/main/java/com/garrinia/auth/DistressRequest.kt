/*
 * Distress report with student, location and timestamp; Wi-Fi scan data is optional.
 */
package com.garrinia.auth

data class DistressRequest(
    val studentId: String,
    val location: String,
    val timestamp: String,
    val scans: List<WifiScan>? = null,
    val connectedWifi: WifiScan? = null,
)
