/*
 * Holds a presence result: a required status plus optional action, location, message and errors.
 */
package com.garrinia.auth

data class PresenceResponse(
    val status: String,
    val action: String?,
    val location: LocationDetails?,
    val message: String?,
    val errors: List<String>?
)
