/*
 * Maps the auth endpoint's JSON fields by explicit names. Every field except status is nullable,
 * and campusId also defaults to null.
 */
package com.garrinia.auth

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("status") val status: String,
    @SerializedName("action") val action: String?,
    @SerializedName("user") val user: User?,
    @SerializedName("session") val session: SessionDetails?,
    @SerializedName("redirect") val redirect: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errors") val errors: List<String>?,
    @SerializedName("campusId") val campusId: String? = null
)
