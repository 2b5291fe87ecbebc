/*
 * Carries the email and password that the sign-in request sends.
 */
package com.garrinia.auth

data class LoginRequest(val email: String, val password: String)
