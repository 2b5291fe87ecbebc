/*
 * The place a Wi-Fi fix names: its room id, room name, how it was found and whether the joined network decided it.
 */
package com.garrinia.auth

data class LocationDetails(val roomId: String?, val name: String, val method: String?, val connected: Boolean?)
