/*
 * Carries the current and new password sent by the password-change request.
 */
package com.garrinia.auth

data class CampusPasswordChange(
    val currentPassword: String,
    val newPassword: String
)
