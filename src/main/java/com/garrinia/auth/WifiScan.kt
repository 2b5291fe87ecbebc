package com.garrinia.auth

/** A single scanned wifi access point: its MAC address and signal strength. */
data class WifiScan(val macAddress: String, val rssi: Int)
