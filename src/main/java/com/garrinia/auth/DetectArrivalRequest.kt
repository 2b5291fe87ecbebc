/*
 * Request body naming a student and, optionally, the checkpoint they reached.
 */
package com.garrinia.auth

data class DetectArrivalRequest(
    val studentId: String,
    val checkpointId: String? = null,
)
