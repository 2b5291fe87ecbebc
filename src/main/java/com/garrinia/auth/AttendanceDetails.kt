/*
 * Carries one attendance record: its id, status and arrival time string.
 */
package com.garrinia.auth

data class AttendanceDetails(
    val id: Int,
    val status: String,
    val arrivalTime: String
)
