/*
 * Picks the server origin the app talks to and hands out a Retrofit AuthService for it.
 * connectionUrl uses a stored custom URL, else the default. baseUrl narrows this to a campus URL
 * for a signed-in user with a session campus id, but only on the default server. getService caches
 * one service per URL, and clearSession wipes the session but keeps the server choice.
 */
package com.garrinia.auth

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * The cached service and the URL it was built for; getService sets both together and reset
     * clears both together.
     */
    private var service: AuthService? = null
    private var currentUrl: String? = null

    /** The default server, also used as the campus directory. */
    fun defaultUrl(): String = ServerAddress.normalize("https://safety-portal.example/")

    /**
     * The server this device is connected to: the stored custom URL if it normalizes, else the default server.
     */
    fun connectionUrl(context: Context): String {
        val prefs = context.getSharedPreferences("garrinia_prefs", Context.MODE_PRIVATE)
        // A stored value that throws while normalizing becomes null through getOrNull, so a bad
        // saved URL falls back to the default instead of crashing.
        val stored = prefs.getString("server_url", null)?.let { runCatching { ServerAddress.normalize(it) }.getOrNull() }
        return stored ?: defaultUrl()
    }

    /** Where to open the in-app campus selector. Only when connected to the default server. */
    fun campusDirectory(context: Context): String? =
        if (defaultUrl() == connectionUrl(context)) defaultUrl() else null

    /**
     * The origin this device is talking to right now. A signed-in user on a campus is pinned to that campus's
     * URL, derived from the campus directory and the session's campusId. Anyone else connects to [connectionUrl].
     */
    fun baseUrl(context: Context): String {
        val prefs = context.getSharedPreferences("garrinia_prefs", Context.MODE_PRIVATE)
        val campusId = prefs.getString("session_campus_id", null)
        val signedIn = prefs.getString("auth_token", null) != null
        // Both a token and a campus id are needed; if campusUrl returns null or a custom server is
        // in use, control falls through to connectionUrl.
        if (signedIn && campusId != null) {
            campusDirectory(context)?.let { directory ->
                ServerAddress.campusUrl(directory, campusId)?.let { return it }
            }
        }
        return connectionUrl(context)
    }

    /** Build a one-off service for an arbitrary origin. Redirects are followed unless disabled. */
    fun create(url: String, followRedirects: Boolean = true): AuthService {
        return Retrofit.Builder()
            .baseUrl(ServerAddress.normalize(url))
            .client(
                OkHttpClient.Builder()
                    // Don't follow redirects between HTTP and HTTPS.
                    .followSslRedirects(false)
                    .followRedirects(followRedirects)
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthService::class.java)
    }

    fun getService(context: Context): AuthService {
        val url = baseUrl(context)

        // Rebuild the client whenever the destination changes.
        if (service == null || currentUrl != url) {
            service = create(url)
            currentUrl = url
        }
        return service!!
    }

    fun reset() {
        service = null
        currentUrl = null
    }

    /** Clears all stored preferences except the server URL. */
    fun clearSession(context: Context) {
        val prefs = context.getSharedPreferences("garrinia_prefs", Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", null)
        // clear() and the re-put share one editor, so the server URL survives the single apply.
        val editor = prefs.edit().clear()
        if (serverUrl != null) {
            editor.putString("server_url", serverUrl)
        }
        editor.apply()
        // Dropping the cache makes the next getService rebuild against connectionUrl, since the
        // token and campus id are now gone.
        reset()
    }
}
