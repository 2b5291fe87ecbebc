/*
 * Names one campus account by id and name.
 */
package com.garrinia.auth

data class UserDetails(val id: String, val name: String)
