/*
 * Wraps a single credential string as an immutable request value.
 */
package com.garrinia.auth

data class GoogleLoginRequest(val credential: String)
