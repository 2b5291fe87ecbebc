/*
 * The drill map screen driven through its bridge and its WebViewClient, as the page drives it.
 */
package com.garrinia.auth

import android.content.DialogInterface
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest : CampusTest() {
    private lateinit var screen: NavigationActivity
    private val web get() = screen.findViewById<WebView>(R.id.buildingMap)
    /**
     * The object the screen registered as "MapBridge"; the tests call its methods directly, as the
     * page's script would.
     */
    private val bridge get() = shadowOf(web).getJavascriptInterface("MapBridge") as NavigationActivity.MapBridge

    /** The last model the screen pushed into the page. */
    private val model: JsonObject get() = shadowOf(web).lastEvaluatedJavascript.let {
        // Takes the last evaluated script and assumes it is exactly one window.receiveMap(...)
        // call; any other script would fail to parse here.
        JsonParser.parseString(it.substringAfter("window.receiveMap(").removeSuffix(")")).asJsonObject
    }

    /**
     * The test signs in and hears the BSSID before launching. It confirms that the bundled page
     * was loaded, then calls ready() as the page does once it has loaded.
     */
    private fun open(bssid: String) {
        signIn("liza.tan@north.example", "north-campus-liza")
        hear(bssid)
        screen = launch(NavigationActivity::class.java)
        assertEquals("https://appassets.androidplatform.net/map/index.html", shadowOf(web).lastLoadedUrl)
        bridge.ready()
    }

    /**
     * The WebViewClient is asked directly with a bare GET request, and the body is read as text;
     * the !! means every URL tried here must get some response, even an empty one.
     */
    private fun page(url: String) = web.webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })!!.data.readBytes().decodeToString()

    @Test fun mapShowsNodesEdgesLocationAndRoute() {
        open("3c:84:6a:10:04:01")
        // The test waits for a model that holds a location, has finished loading and has nodes all
        // at once, since earlier pushes may lack some of these.
        waitFor { model["location"].isJsonObject && !model["loading"].asBoolean && model["nodes"].asJsonArray.size() > 0 }
        assertEquals(7, model["nodes"].asJsonArray.size())
        assertEquals(6, model["edges"].asJsonArray.size())
        assertEquals("LAB-401", model["location"].asJsonObject["roomId"].asString)
        assertEquals("tracking", model["locationState"].asString)
        val route = model["route"].asJsonObject
        assertEquals("EXIT-1", route["destination"].asString)
        // The route must be the server's shortest walk from LAB-401: 171 in total along the six
        // listed nodes, ending at EXIT-1.
        assertEquals(171.0, route["totalDistance"].asDouble, 0.0)
        assertEquals(listOf("LAB-401", "HALL-4", "STAIR-A4", "STAIR-A1", "LOBBY-1", "EXIT-1"), route["path"].asJsonArray.map { it.asJsonObject["id"].asString })
    }

    @Test fun anErrorDropsTheRouteAndTheNextRefreshFetchesItAgain() {
        open("3c:84:6a:10:04:01")
        waitFor { model["route"].isJsonObject && model["nodes"].asJsonArray.size() > 0 }
        val token = prefs.getString("auth_token", null)
        // The server refuses the replaced token with 401 and its own "session has ended" text. The
        // screen must show its own session-expired message instead and clear the route.
        prefs.edit().putString("auth_token", "expired").commit()
        later(10)
        waitFor { model["error"]?.takeUnless { it.isJsonNull }?.asString == "Your session expired. Sign in again." }
        assertTrue(model["route"].isJsonNull)
        // After the real token is restored, a refresh from the page must bring the route back with
        // the error cleared.
        prefs.edit().putString("auth_token", token).commit()
        bridge.refresh()
        waitFor { model["route"].isJsonObject && model["error"].isJsonNull }
        // A wifi_off state pushed straight into the activity must drop the route and show its
        // message as locationMessage.
        screen.onLocationState("wifi_off", "Turn on Wi-Fi to detect your indoor location.")
        later(10)
        waitFor { !model["loading"].asBoolean }
        assertTrue(model["route"].isJsonNull)
        assertEquals("Turn on Wi-Fi to detect your indoor location.", model["locationMessage"].asString)
    }

    @Test fun checkpointOffersCheckInAndAssemblyAndAssistanceButtonsWork() {
        open("3c:84:6a:20:00:02")
        // The first check-in comes before any checkpoint arrival is known, so it must open
        // nothing.
        bridge.checkIn()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(screen).nextStartedActivity)
        waitFor { model["checkpointArrival"].isJsonObject }
        assertEquals("checkpoint", model["locationState"].asString)
        // Once the model has a checkpointArrival, the same bridge call opens CheckInActivity.
        bridge.checkIn()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(CheckInActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The assembly button opens CheckInActivity directly, without a checkpoint arrival.
        screen.findViewById<Button>(R.id.assemblyButton).performClick()
        assertEquals(CheckInActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The assistance button asks for confirmation first. Only the positive button sends, and
        // exactly one alert must reach the server.
        screen.findViewById<Button>(R.id.distressButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { server.alerts.isNotEmpty() && ShadowToast.getTextOfLatestToast()?.startsWith("Help is on the way") == true }
        // The server uses a non-blank "location" from the request before any Wi-Fi match, so this
        // name is the one the app sent.
        assertEquals("Gym staff checkpoint", server.alerts.single()["location"].asString)
    }

    @Test fun planRequestsAreCheckedAndOnlyTheBundledOriginIsServed() {
        open("3c:84:6a:10:04:01")
        // The test serves a floor plan from the bundled origin; the room ids come from the
        // server's data for building Main, floor 1.
        val plan = JsonParser.parseString(page("https://appassets.androidplatform.net/map/plan?building=Main&floor=1")).asJsonObject
        assertEquals(listOf("STAIR-A1", "LOBBY-1", "EXIT-1", "EXIT-2"), plan["rooms"].asJsonArray.map { it.asJsonObject["id"].asString })
        // A floor that is not a number, an empty building and a 151-character building must each
        // get the fixed error body.
        listOf("floor=abc&building=Main", "floor=1&building=", "floor=1&building=" + "M".repeat(151)).forEach {
            assertEquals("""{"status":"error"}""", page("https://appassets.androidplatform.net/map/plan?$it"))
        }
        assertTrue(page("https://appassets.androidplatform.net/map/index.html").contains("map.js"))
        // Another host or an unknown path gives an empty body rather than no response.
        assertEquals("", page("https://campus.example/map/index.html"))
        assertEquals("", page("https://appassets.androidplatform.net/other"))
    }
}
