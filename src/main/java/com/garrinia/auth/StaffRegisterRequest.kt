/*
 * Staff registration payload, identified by employee ID and carrying a role string.
 */
package com.garrinia.auth

data class StaffRegisterRequest(
    val name: String,
    val email: String,
    val employeeId: String,
    val password: String,
    val deviceId: String,
    val role: String
)
