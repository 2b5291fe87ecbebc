/*
 * Carries a verified companion's campus id and their Base64 photo.
 */
package com.garrinia.auth

data class PeerCheckInRequest(val peerId: String, val photo: String)
