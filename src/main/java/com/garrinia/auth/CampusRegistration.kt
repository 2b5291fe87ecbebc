/*
 * Groups an account's id, name, email, role and password as one value.
 */
package com.garrinia.auth

data class CampusRegistration(
    val id: String,
    val name: String,
    val email: String,
    val role: String,
    val password: String
)
