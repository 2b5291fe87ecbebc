/*
 * Reply to a distress report, holding a status and a message.
 */
package com.garrinia.auth

data class DistressResponse(
    val status: String,
    val message: String,
)
