/*
 * Holds a campus name and flags for which sign-in, registration and verification features it
 * offers; the last three default to false.
 */
package com.garrinia.auth

data class CampusAuth(
    val name: String,
    val google: Boolean,
    val demoAuth: Boolean,
    val faceVerification: Boolean,
    val registration: Boolean,
    val manualAccounts: Boolean,
    val campusRegistration: Boolean = false,
    val staffCheckpointCheckIn: Boolean = false,
    val faceVerificationRequired: Boolean = false
)
