/*
 * Runs the drill map screen: a WebView loads a bundled page whose requests are answered from app
 * assets or the floor-plan API, and publish() pushes one JSON model into window.receiveMap. The
 * poll runnable calls refreshMap every 10 seconds while resumed. That call fetches nodes, then
 * edges, and fetches a route only when a fresh tracked room exists and either the drawing changed
 * or an error is showing. IndoorLocationTracker reports fixes through onLocation and failures
 * through onLocationState, and both rewrite the shared location fields and republish. onPause
 * cancels in-flight calls and bumps requestVersion so late callbacks are dropped, and nothing is
 * published until the page calls MapBridge.ready().
 */
package com.garrinia.auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.IOException
import java.time.Instant
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Drill navigation screen: shows the live building map, indoor location and route,
 * and sends assistance alerts.
 */
class NavigationActivity : CampusSessionActivity(), IndoorLocationTracker.Listener {
    private lateinit var map: WebView
    private lateinit var tracker: IndoorLocationTracker
    private val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("garrinia_prefs", MODE_PRIVATE) }
    private val service by lazy { ApiClient.getService(this) }
    /**
     * True only between onResume and onPause; callbacks check it so paused screens never change
     * state or publish.
     */
    private var active = false
    /**
     * Set once the page calls ready(); publish() does nothing before that, so state built earlier
     * is sent on that first call.
     */
    private var ready = false
    /**
     * Stops refreshMap from overlapping itself and is also shown by the page; every completion
     * path and cancelRequests clear it.
     */
    private var loading = false
    /**
     * Each refresh captures a new value, and callbacks carrying an older value are ignored, so a
     * superseded refresh cannot overwrite newer state.
     */
    private var requestVersion = 0
    /**
     * In-flight calls are kept here so cancelRequests can cancel them; each callback removes its
     * own call.
     */
    private val calls = mutableListOf<Call<*>>()
    private var nodes = JsonArray()
    private var edges = JsonArray()
    private var route: JsonObject? = null
    private var location: JsonObject? = null
    private var checkpointArrival: JsonObject? = null
    private var origin = ""
    private var error: String? = null
    private var locationState = "locating"
    private var locationMessage = "Finding your indoor location…"
    /**
     * elapsedRealtime of the last fix, or 0 when cleared; used for freshness and as a stamp to
     * discard route replies that were overtaken by a newer fix.
     */
    private var measuredAt = 0L
    /**
     * Saved across recreation so the permission prompt is not launched again automatically on
     * every resume.
     */
    private var requestedPermission = false
    private var campusDirectory: JsonObject? = null
    private var citDirectory = false
    /**
     * Read from prefs on each access, and the tracker gets a lambda, so a changed token is picked
     * up without recreating anything.
     */
    private val token: String get() = "Bearer ${prefs.getString("auth_token", "")}"

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The tracker starts only if the screen is still active and fine location was granted; a
     * coarse-only grant falls through to permission_required.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { if (active && hasLocationPermission()) tracker.start() else onLocationState("permission_required", "Allow precise location to find your room automatically.") }
    /**
     * Posted immediately on resume, then reschedules itself every 10,000 ms until active turns
     * false.
     */
    private val poll = object : Runnable { override fun run() { if (!active) return; refreshMap(); handler.postDelayed(this, 10_000) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        requestedPermission = savedInstanceState?.getBoolean("requested_permission") == true
        tracker = IndoorLocationTracker(this, service, { token }, this)
        map = findViewById(R.id.buildingMap)
        map.settings.apply { javaScriptEnabled = true; allowFileAccess = false; allowContentAccess = false; domStorageEnabled = false; setSupportMultipleWindows(false) }
        map.addJavascriptInterface(MapBridge(), "MapBridge")
        map.webViewClient = object : WebViewClient() {
            // Runs off the main thread, which is why floorPlanResponse can make a blocking network
            // call here.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url
                // Anything outside the bundled map origin gets an empty response instead of a network load.
                if (url == null || url.scheme != "https" || url.host != "appassets.androidplatform.net") return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
                return when (url.path) {
                    "/map/index.html" -> WebResourceResponse("text/html", "UTF-8", assets.open("map/index.html"))
                    "/map/map.js" -> WebResourceResponse("application/javascript", "UTF-8", assets.open("map/map.js"))
                    "/map/plan" -> floorPlanResponse(url)
                    else -> WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
                }
            }

            // Returning true cancels every navigation, so the page can never leave the map.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
        }
        findViewById<Button>(R.id.backButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.distressButton).setOnClickListener { confirmDistress() }
        findViewById<Button>(R.id.assemblyButton).setOnClickListener { startActivity(Intent(this, CheckInActivity::class.java)) }
        map.loadUrl("https://appassets.androidplatform.net/map/index.html")
    }

    /**
     * Builds the plan only for a non-blank building of at most 150 characters and an integer
     * floor; floor=abc, an IO error, or an empty body all yield {"status":"error"}.
     */
    private fun floorPlanResponse(url: Uri): WebResourceResponse {
        val building = url.getQueryParameter("building")
        val floor = url.getQueryParameter("floor")?.toIntOrNull()
        val body = if (building.isNullOrBlank() || building.length > 150 || floor == null) null else try {
            service.getFloorPlan(token, building, floor).execute().body()?.toString()
        } catch (e: IOException) { null }
        return WebResourceResponse("application/json", "UTF-8", ByteArrayInputStream((body ?: """{"status":"error"}""").toByteArray()))
    }

    /**
     * The Gson JSON text is embedded directly as a JavaScript object literal; null route or
     * location become JSON null, and the receiveMap guard skips pages that have not defined it.
     */
    private fun publish() {
        if (!ready || isFinishing || isDestroyed) return
        val model = JsonObject().apply { add("nodes", nodes); add("edges", edges); add("route", route); addProperty("citDirectory", citDirectory); add("campusDirectory", campusDirectory); addProperty("origin", origin); addProperty("error", error); addProperty("loading", loading); add("location", location); addProperty("locationState", locationState); addProperty("locationMessage", locationMessage); add("checkpointArrival", checkpointArrival) }
        map.evaluateJavascript("window.receiveMap && window.receiveMap($model)", null)
    }

    /**
     * The version is bumped first so callbacks already queued are ignored even if cancel comes too
     * late for them.
     */
    private fun cancelRequests() { requestVersion += 1; calls.forEach(Call<*>::cancel); calls.clear(); loading = false }

    private fun refreshMap() {
        if (loading || !active) return
        loading = true
        val version = ++requestVersion
        // On first load the empty model is published so the page can show the loading state before
        // nodes arrive.
        if (nodes.size() == 0) publish()
        // Edges are requested only after nodes succeed, both under the same version; a failure at
        // either stage goes through fail.
        fetch(service.getMapNodes(token), version) { nodeData ->
        fetch(service.getMapEdges(token), version) { edgeData ->
            val nextNodes = nodeData["nodes"]?.asJsonArray ?: JsonArray()
            val nextEdges = edgeData["edges"]?.asJsonArray ?: JsonArray()
            // A first load with no prior nodes never counts as changed; Gson array equality
            // compares element by element.
            val drawingChanged = nodes.size() > 0 && (nodes != nextNodes || edges != nextEdges)
            nodes = nextNodes; citDirectory = nodeData["citDirectory"]?.asBoolean == true; campusDirectory = nodeData["campusDirectory"]?.takeIf { it.isJsonObject }?.asJsonObject
            edges = nextEdges
            // A route is refetched only for a fix in the tracking state that IndoorFixPolicy
            // judges fresh, so checkpoint fixes never trigger it.
            val current = origin.isNotEmpty() && locationState == "tracking" && IndoorFixPolicy.isFresh(measuredAt, SystemClock.elapsedRealtime())
            // No current fix clears the route, a changed drawing or shown error refetches it, and
            // otherwise the route from onLocation is kept.
            if (!current) { route = null; error = null; loading = false; publish() } else if (drawingChanged || error != null) {
                val measuredVersion = measuredAt
                fetch(service.getMapRoute(token, origin), version) {
                    // If a newer fix arrived while this call was in flight, measuredAt differs and
                    // the newer route is kept, but error and loading are still cleared.
                    if (measuredAt == measuredVersion) route = it["route"]?.asJsonObject
                    error = null; loading = false; publish()
                }
            } else { loading = false; publish() }
        } }
    }

    private fun fetch(call: Call<JsonObject>, version: Int, onSuccess: (JsonObject) -> Unit) {
        calls += call
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The call is untracked before the stale or paused check, so ignored replies never
                // linger in calls.
                this@NavigationActivity.calls -= call; if (version != requestVersion || !active) return
                val body = response.body()
                // Success needs both a 2xx code and status "success"; a 200 with status "error"
                // falls to the generic retry message.
                if (response.isSuccessful && body?.get("status")?.asString == "success") onSuccess(body)
                else fail(when (response.code()) { 401, 403 -> "Your session expired. Sign in again."; 404 -> "No available route from this location. Follow marshal instructions or request assistance."; else -> "The server could not update this plan. Tap refresh to retry." })
            }

            override fun onFailure(call: Call<JsonObject>, error: Throwable) {
                // Cancelling a call also lands here, so cancelled calls are skipped without a
                // message.
                this@NavigationActivity.calls -= call; if (version == requestVersion && active && !call.isCanceled) fail("Connection lost. Walking guidance is paused until the plan can be checked. Follow posted exit signs and marshal instructions.")
            }
        })
    }

    /**
     * The route is cleared with the error so old walking guidance is never shown beside a failure.
     */
    private fun fail(message: String) { route = null; loading = false; error = message; publish() }
    override fun onLocation(result: JsonObject, measuredAtMs: Long) {
        if (!active) return
        location = result["location"]?.takeIf { it.isJsonObject }?.asJsonObject
        checkpointArrival = result["checkpointArrival"]?.takeIf { it.isJsonObject }?.asJsonObject
        measuredAt = measuredAtMs
        // A fix without roomId leaves origin empty, and refreshMap then treats it as not current.
        origin = location?.get("roomId")?.asString ?: ""
        locationState = if (checkpointArrival != null) "checkpoint" else "tracking"
        locationMessage = if (checkpointArrival != null) "Checkpoint Wi-Fi detected" else "Indoor position estimated from campus Wi-Fi"
        // The route comes with the fix itself; when it is absent, the server message, or null,
        // becomes the error.
        route = result["route"]?.takeIf { !it.isJsonNull }?.asJsonObject; error = if (route == null) result["message"]?.asString else null; publish()
    }

    /**
     * Resetting measuredAt to 0 also makes any route reply still in flight fail its stamp check.
     */
    override fun onLocationState(state: String, message: String) { locationState = state; locationMessage = message; location = null; checkpointArrival = null; origin = ""; route = null; measuredAt = 0L; error = null; publish() }

    /**
     * Order matters: Wi-Fi and location services come first. A permission request that was already
     * made and shows no rationale goes to app settings, because the dialog would not appear again.
     * Otherwise the prompt shows, or the tracker restarts.
     */
    private fun enableLocation() {
        when {
            locationState == "wifi_off" -> startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            locationState == "location_off" -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            !hasLocationPermission() && requestedPermission && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) -> startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            !hasLocationPermission() -> requestLocationPermission()
            else -> { tracker.stop(); tracker.start() }
        }
    }

    private fun requestLocationPermission() {
        requestedPermission = true
        locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    private fun confirmDistress() {
        // Without a stored user id the button does nothing.
        val studentId = prefs.getString("user_id", null) ?: return
        // A checkpoint name is preferred over the estimated room name.
        val detectedLocation = checkpointArrival?.get("name")?.asString ?: location?.get("name")?.asString ?: "Location unavailable"
        AlertDialog.Builder(this).setTitle("Request assistance?").setMessage("Send your available Wi-Fi location to the drill coordinator. Current estimate: $detectedLocation.").setNegativeButton("Cancel", null).setPositiveButton("Send alert") { _, _ ->
            val button = findViewById<Button>(R.id.distressButton); button.isEnabled = false
            service.submitDistressAlert(token, DistressRequest(studentId, detectedLocation, Instant.now().toString(), tracker.assistanceScans(), tracker.connectedWifi()))
                .enqueue(object : Callback<DistressResponse> {
                    override fun onResponse(call: Call<DistressResponse>, response: Response<DistressResponse>) { button.isEnabled = true; Toast.makeText(this@NavigationActivity, if (response.isSuccessful && response.body()?.status == "success") response.body()?.message ?: "Assistance alert sent." else "Alert was not sent. Contact a marshal directly.", Toast.LENGTH_LONG).show() }
                    override fun onFailure(call: Call<DistressResponse>, error: Throwable) { button.isEnabled = true; Toast.makeText(this@NavigationActivity, "No connection. Alert was not sent. Contact a marshal directly.", Toast.LENGTH_LONG).show() }
                })
        }.show()
    }

    override fun onResume() {
        super.onResume()
        active = true
        handler.post(poll)
        // Only the first resume prompts automatically; later resumes without permission show
        // permission_required instead.
        if (hasLocationPermission()) tracker.start() else if (!requestedPermission) requestLocationPermission() else onLocationState("permission_required", "Allow precise location to find your room automatically.")
    }

    /**
     * active is cleared first so callbacks arriving during teardown are ignored.
     */
    override fun onPause() { active = false; tracker.stop(); handler.removeCallbacks(poll); cancelRequests(); super.onPause() }
    override fun onSaveInstanceState(out: Bundle) { out.putBoolean("requested_permission", requestedPermission); super.onSaveInstanceState(out) }
    override fun onDestroy() { map.removeJavascriptInterface("MapBridge"); map.destroy(); super.onDestroy() }

    /**
     * JavaScript calls arrive on a WebView background thread, so each method moves onto the UI
     * thread before touching state.
     */
    inner class MapBridge {
        @JavascriptInterface fun ready() = runOnUiThread { ready = true; publish() }
        /**
         * A page refresh reloads the plan and also asks the tracker to retry a fix.
         */
        @JavascriptInterface fun refresh() = runOnUiThread { refreshMap(); tracker.retry() }
        @JavascriptInterface fun enableLocation() = runOnUiThread { this@NavigationActivity.enableLocation() }
        /**
         * Check-in opens only while a checkpoint arrival is known and the screen is active.
         */
        @JavascriptInterface fun checkIn() = runOnUiThread { if (active && checkpointArrival != null) startActivity(Intent(this@NavigationActivity, CheckInActivity::class.java)) }
    }
}
