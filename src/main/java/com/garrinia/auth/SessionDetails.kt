/*
 * Session response mapped by Gson, where token and expiresIn may arrive absent and stay null.
 */
package com.garrinia.auth

import com.google.gson.annotations.SerializedName

data class SessionDetails(
    @SerializedName("token")
    val token: String?,
    @SerializedName("expiresIn")
    val expiresIn: String?,
    @SerializedName("isValid")
    val isValid: Boolean
)
