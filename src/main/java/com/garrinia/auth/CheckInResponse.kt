/*
 * Carries a check-in reply in which only status is required.
 */
package com.garrinia.auth

data class CheckInResponse(
    val status: String,
    val attendance: AttendanceDetails?,
    val faceConfidence: Double?,
    val attemptsRemaining: Int?,
    val message: String?,
)
