/*
 * Checks and standardizes server addresses. normalize validates a URI and ends it with exactly one
 * slash, and campusUrl adds a checked campus path to that result.
 */
package com.garrinia.auth

import java.net.URI

object ServerAddress {
    private val campusIdPattern = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")

    fun campusUrl(directory: String, campusId: String?): String? {
        // Ids must be at most 40 chars of lowercase alphanumeric groups joined by single hyphens,
        // so "north-2" gives "…/campus/north-2/" and anything else returns null; a bad directory
        // still throws from normalize.
        return if (campusId != null && campusId.length <= 40 && campusIdPattern.matches(campusId)) {
            "${normalize(directory)}campus/$campusId/"
        } else {
            null
        }
    }

    fun normalize(value: String, allowHttp: Boolean = false): String {
        val uri = try {
            URI(value.trim())
        } catch (e: Exception) {
            throw IllegalArgumentException("Enter a valid server address.")
        }
        val scheme = uri.scheme
        // Plain http passes only when allowHttp is true, and a host-less value such as a bare word
        // fails here.
        require((scheme == "https" || allowHttp && scheme == "http") && !uri.host.isNullOrBlank()) {
            if (allowHttp) "Use an http:// or https:// server address." else "Use your campus HTTPS server address."
        }
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) {
            "Use a server address without credentials, query, or fragment."
        }
        // URI reports -1 when no port is written.
        if (uri.port != -1) {
            require(uri.port in 1..65535) { "Enter a valid server port." }
        }
        return "${uri.toString().trimEnd('/')}/"
    }
}
