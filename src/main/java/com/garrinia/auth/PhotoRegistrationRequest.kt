/*
 * Carries a Base64-encoded photo for registration; consent defaults to true when not supplied.
 */
package com.garrinia.auth

data class PhotoRegistrationRequest(
    val photoBase64: String,
    val consent: Boolean = true
)
