/*
 * The server connection screen, the joined router's BSSID, and the address rules beneath them.
 */
package com.garrinia.auth

import android.Manifest
import android.content.ClipboardManager
import android.location.LocationManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Tests ConnectionActivity and the ServerAddress and ApiClient helpers, reading the shared
 * preferences as the observable result. Screen tests type an address and click a button. Helper
 * tests call normalize, campusUrl, baseUrl and connectionUrl directly against prepared
 * preferences.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest : CampusTest() {
    private fun screen() = launch(ConnectionActivity::class.java)
    private fun ConnectionActivity.type(address: String, button: Int) {
        findViewById<EditText>(R.id.serverUrlInput).setText(address)
        findViewById<Button>(button).performClick()
    }

    @Test fun testShowsTheCampusOrTheFailure() {
        val screen = screen()
        // The spaces around the address check trimming. The status names the campus from the
        // reply, followed by the address.
        screen.type(" $url ", R.id.testConnectionButton)
        waitFor { screen.text(R.id.connectionStatus).startsWith("Connected") }
        assertEquals("Connected to North Campus at $url", screen.text(R.id.connectionStatus))
        // Port 1 on localhost is expected to refuse the connection, which gives the failure
        // status.
        screen.type("https://localhost:1/", R.id.testConnectionButton)
        waitFor { screen.text(R.id.connectionStatus).startsWith("Cannot reach") }
    }

    @Test fun badAddressShowsTheRuleOnTheField() {
        val screen = screen()
        // Plain http is refused as a field error, and the saved address stays the one stored at
        // set-up.
        screen.type("http://campus.example/", R.id.saveConnectionButton)
        assertEquals("Use your campus HTTPS server address.", screen.findViewById<EditText>(R.id.serverUrlInput).error.toString())
        assertEquals(url, prefs.getString("server_url", null))
    }

    @Test fun savingAnotherAddressSignsOutAndAutomaticRemovesIt() {
        signIn("jon.reyes@north.example", "north-campus-jon")
        // Saving the same address without its trailing slash keeps the session. A different
        // address clears it and opens the sign-in screen.
        screen().type(url.trimEnd('/'), R.id.saveConnectionButton)
        assertEquals("22-1044-201", prefs.getString("user_id", null))
        val screen = screen()
        screen.type("https://campus.example:8443", R.id.saveConnectionButton)
        assertNull(prefs.getString("user_id", null))
        // An address given as host and port is saved with a trailing slash added.
        assertEquals("https://campus.example:8443/", prefs.getString("server_url", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Automatic removes the saved address, and once none is saved, a new screen does not show
        // that button.
        screen().findViewById<Button>(R.id.automaticCampusButton).performClick()
        assertNull(prefs.getString("server_url", null))
        assertEquals(null, screen().findViewById<Button>(R.id.automaticCampusButton).takeIf { it.isShown })
    }

    @Test fun routerIsReadAndCopied() {
        val screen = screen()
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission alone is not enough: with location off the router is unavailable. Once
        // location is on and the connection is complete, the BSSID is shown in lower case.
        screen.findViewById<Button>(R.id.readRouterButton).performClick()
        assertEquals(screen.getString(R.string.connection_router_unavailable), screen.text(R.id.routerStatus))
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setBSSID("3C:84:6A:10:04:01"); shadowOf(it).setRssi(-50); shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
        })
        screen.findViewById<Button>(R.id.readRouterButton).performClick()
        assertEquals("3c:84:6a:10:04:01", screen.text(R.id.routerStatus))
        screen.findViewById<Button>(R.id.copyRouterButton).performClick()
        assertEquals("3c:84:6a:10:04:01", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied 3c:84:6a:10:04:01", screen.text(R.id.routerStatus))
    }

    @Test fun addressRules() {
        // normalize trims, reduces trailing slashes to one and requires https unless allowHttp is
        // set. A missing scheme, user info, a query, port 0 or a space in the host throws
        // IllegalArgumentException.
        assertEquals("https://campus.example/", ServerAddress.normalize(" https://campus.example// "))
        assertEquals("http://10.0.0.5:5000/", ServerAddress.normalize("http://10.0.0.5:5000", allowHttp = true))
        listOf("campus.example", "https://user:pw@campus.example", "https://campus.example/?q=1", "https://campus.example:0/", "https://exa mple")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { ServerAddress.normalize(it) } }
        assertEquals("https://dir.example/campus/north-2/", ServerAddress.campusUrl("https://dir.example", "north-2"))
        // campusUrl gives null for a missing id, upper case, a double hyphen, a leading hyphen or
        // 41 characters.
        listOf(null, "North", "north--2", "-north", "a".repeat(41)).forEach { assertNull(ServerAddress.campusUrl("https://dir.example/", it)) }
    }

    /**
     * The signed-in campus is pinned only when no server_url is saved and its id is valid, and a
     * saved address wins. connectionUrl falls back to the default when the saved address is
     * malformed, and clearSession leaves only server_url.
     */
    @Test fun signedInCampusIsPinnedOnlyOnTheDefaultServerAndSignOutKeepsTheServer() {
        prefs.edit().remove("server_url").putString("auth_token", "t").putString("session_campus_id", "north").commit()
        assertEquals("https://safety-portal.example/campus/north/", ApiClient.baseUrl(app))
        prefs.edit().putString("session_campus_id", "Not A Campus").commit()
        assertEquals(ApiClient.defaultUrl(), ApiClient.baseUrl(app))
        prefs.edit().putString("server_url", url).putString("session_campus_id", "north").commit()
        assertEquals(url, ApiClient.baseUrl(app))
        prefs.edit().putString("server_url", "not an address").commit()
        assertEquals(ApiClient.defaultUrl(), ApiClient.connectionUrl(app))
        prefs.edit().putString("server_url", url).commit()
        ApiClient.clearSession(app)
        assertEquals(mapOf("server_url" to url), prefs.all)
    }
}
