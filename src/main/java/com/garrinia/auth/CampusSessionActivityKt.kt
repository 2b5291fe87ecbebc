/*
 * Supplies the error-message helper the password dialog uses for rejected responses.
 */
@file:JvmName("CampusSessionActivityKt")

package com.garrinia.auth

import com.google.gson.JsonParser
import retrofit2.Response

// Reads the "message" field of a JSON error body, or returns the fallback if that fails.
fun Response<*>.campusError(fallback: String) = runCatching {
    // A null body, non-object JSON or a missing message throws here, so the fallback is returned.
    JsonParser.parseString(errorBody()?.string())
        .asJsonObject.get("message").asString
}.getOrElse { fallback }
