/*
 * Reports a photo status, whether a photo exists, and optionally its Base64 data.
 */
package com.garrinia.auth

data class PhotoStatusResponse(
    val status: String,
    val hasPhoto: Boolean,
    val photoBase64: String?
)
