/*
 * Carries a student id, a photo string and an optional checkpoint id.
 */
package com.garrinia.auth

data class FaceCheckInRequest(val studentId: String, val photo: String, val checkpointId: String? = null)
