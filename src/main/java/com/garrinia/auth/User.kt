/*
 * The signed-in account as the sign-in reply names it: id, name, email and role.
 */
package com.garrinia.auth

data class User(val id: String, val name: String, val email: String, val role: String)
