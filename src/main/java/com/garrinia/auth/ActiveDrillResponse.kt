/*
 * Pairs a response status with the active drill, which may be null.
 */
package com.garrinia.auth

data class ActiveDrillResponse(
    val status: String,
    val activeDrill: ActiveDrillDetails?
)
