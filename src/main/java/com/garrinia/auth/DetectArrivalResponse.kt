/*
 * Result of an arrival check; checkInRequested is false unless set.
 */
package com.garrinia.auth

data class DetectArrivalResponse(
    val status: String,
    val action: String,
    val student: UserDetails?,
    val message: String,
    val errors: List<String>,
    val checkInRequested: Boolean = false,
)
