/*
 * Student registration payload, identified by student ID and sent with a device ID.
 */
package com.garrinia.auth

data class StudentRegisterRequest(
    val name: String,
    val email: String,
    val studentId: String,
    val password: String,
    val deviceId: String
)
