/*
 * Holds a client id and a nonce as one immutable pair of strings.
 */
package com.garrinia.auth

data class GoogleChallenge(val clientId: String, val nonce: String)
