/*
 * Runs Wi-Fi indoor positioning while active. A 35 s scan tick, a 2 s freshness tick and the
 * scan-results receiver all feed readMeasurements. That method filters recent scan results, adds
 * the connected network and posts them to the server. Only one request is in flight at a time,
 * tracked by locatingCall. Responses are dropped when they are superseded or arrive after stop.
 * The listener hears a state only when the state string changes, and lastFix holds the time of the
 * last accepted fix. Call start first; stop cancels the request, removes both ticks and
 * unregisters the receiver.
 */
package com.garrinia.auth

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.max

/**
 * token is called for every request rather than read once, so a replaced token is used from the
 * next request on.
 */
class IndoorLocationTracker(private val context: Context, private val service: AuthService, private val token: () -> String, private val listener: Listener) {
    interface Listener {
        fun onLocation(result: JsonObject, measuredAtMs: Long)
        fun onLocationState(state: String, message: String)
    }

    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var active = false
    private var locatingCall: Call<JsonObject>? = null
    private var lastBatch = 0L
    private var lastFix = 0L
    private var lastConnectedBssid: String? = null
    private var lastConnectedProbe = 0L
    private var currentState = ""

    /**
     * Repeating the current state is a no-op, so the 2-second tick can rerun canLocate without
     * flooding the listener.
     */
    private fun state(value: String, message: String) {
        if (currentState == value) return
        currentState = value
        listener.onLocationState(value, message)
    }

    /**
     * Checks run in a fixed order: permission, location services, then Wi-Fi. Only the first
     * failure is reported.
     */
    private fun canLocate(): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            state("permission_required", "Allow precise location to find your room automatically.")
            return false
        }
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            state("location_off", "Turn on location services to find your room.")
            return false
        }
        if (!wifi.isWifiEnabled) {
            state("wifi_off", "Turn on Wi-Fi to detect your indoor location.")
            return false
        }
        return true
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Only broadcasts whose results were actually updated trigger a read; a scan that
            // returned no new results is ignored.
            if (intent?.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION && intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) readMeasurements()
        }
    }
    private val scanTick = object : Runnable {
        override fun run() {
            if (!active) return
            if (canLocate()) {
                readMeasurements()
                // Cached results are sent first; startScan asks for fresh ones, and their
                // broadcast triggers another read.
                try { wifi.startScan() } catch (e: SecurityException) { state("permission_required", "Allow precise location to find your room automatically.") }
            }
            // Reschedules even when canLocate fails, so tracking resumes by itself once the user
            // restores permission, location or Wi-Fi.
            handler.postDelayed(this, IndoorFixPolicy.SCAN_INTERVAL_MS)
        }
    }
    private val freshnessTick = object : Runnable {
        // A fix older than 45 s clears lastFix and reports stale once. This tick also drives the
        // 8-second connected-network probe in readMeasurements.
        override fun run() { if (active) { if (canLocate()) { if (lastFix > 0L && !IndoorFixPolicy.isFresh(lastFix, SystemClock.elapsedRealtime())) { lastFix = 0L; state("stale", "Location signal lost. Guidance will resume automatically when your position is detected.") }; readMeasurements() }; handler.postDelayed(this, 2_000L) } }
    }
    /**
     * Resets the per-session markers so a restarted tracker never compares against batch or probe
     * times from the last session.
     */
    fun start() { if (active) return; active = true; lastBatch = 0L; lastFix = 0L; lastConnectedBssid = null; lastConnectedProbe = 0L; state("locating", "Finding your indoor location…"); ContextCompat.registerReceiver(context, receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_EXPORTED); handler.post(scanTick); handler.post(freshnessTick) }
    fun retry() { if (!active || !canLocate()) return; readMeasurements(); try { wifi.startScan() } catch (e: SecurityException) { state("permission_required", "Allow precise location to check the Wi-Fi signal.") } }
    /**
     * The cancelled call's callback sees locatingCall cleared and returns, so stopping raises no
     * error state.
     */
    fun stop() { if (!active) return; active = false; locatingCall?.cancel(); locatingCall = null; handler.removeCallbacks(scanTick); handler.removeCallbacks(freshnessTick); context.unregisterReceiver(receiver) }
    /**
     * Uses the same filter as readMeasurements: results at most 45 s old, signal between -85 and
     * -20 dBm, one per BSSID, strongest first, at most 256.
     */
    fun assistanceScans(): List<WifiScan> {
        val now = SystemClock.elapsedRealtime()
        // ScanResult.timestamp is in microseconds since boot
        return if (!active || !canLocate()) emptyList() else try { wifi.scanResults.filter { IndoorFixPolicy.isFresh(it.timestamp / 1000, now) && it.level in -85..-20 }.distinctBy { it.BSSID }.sortedByDescending { it.level }.take(256).map { WifiScan(it.BSSID, it.level) } } catch (e: SecurityException) { emptyList() }
    }
    fun connectedWifi(): WifiScan? = if (active) ConnectedWifi.read(context) else null

    private fun readMeasurements() {
        // New readings that arrive while a request is pending are skipped, not queued.
        if (locatingCall != null) return
        val now = SystemClock.elapsedRealtime(); if (!active || !canLocate()) return
        val scans = try { wifi.scanResults.filter { IndoorFixPolicy.isFresh(it.timestamp / 1000, now) && it.level in -85..-20 }.distinctBy { it.BSSID }.sortedByDescending { it.level }.take(256) } catch (e: SecurityException) { emptyList() }
        // The fix is aged by its oldest scan result, in milliseconds since boot.
        val measuredAt = scans.minOfOrNull { it.timestamp / 1000 }
        val connected = connectedWifi()
        // With nothing to send, unavailable is reported only when no fix is held.
        if (measuredAt == null && connected == null) { if (lastFix == 0L) state("unavailable", "Waiting for an indoor location signal. Keep Wi-Fi and location enabled."); return }
        // batch is the newest result time, or 0 when only the connected network is known.
        val batch = scans.maxOfOrNull { it.timestamp / 1000 } ?: 0L
        // This is also true when the device connects or disconnects, because null differs from an
        // address.
        val connectedChanged = connected?.macAddress != lastConnectedBssid
        val connectedProbeDue = connected != null && now - lastConnectedProbe >= 8_000L
        // Example: lastBatch and batch both 100000, same BSSID, probe 5000 ms ago, so the call is
        // skipped. If batch were 130000 at now 150000, it is newer and only 20 s old, so a request
        // is sent.
        if (!connectedChanged && !connectedProbeDue && !IndoorFixPolicy.isNewBatch(batch, lastBatch, now)) return
        // max keeps lastBatch from moving backwards. The probe time resets on any send, which
        // delays the next 8-second probe.
        lastBatch = max(lastBatch, batch); lastConnectedBssid = connected?.macAddress; lastConnectedProbe = now
        locatingCall = service.locateIndoors(token(), ScanPresenceRequest(scans.map { WifiScan(it.BSSID, it.level) }, connected))
        locatingCall?.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The identity check drops responses from calls that a later call replaced.
                if (locatingCall !== call || !active) return
                locatingCall = null
                if (!canLocate()) return
                val body = response.body()
                val location = body?.get("location")?.takeIf { it.isJsonObject }?.asJsonObject
                val checkpoint = body?.get("checkpointArrival")?.takeIf { it.isJsonObject }?.asJsonObject
                // When the server says the fix came from the connected network, its age counts
                // from now, not from the scan times.
                val immediateSignal = location?.get("method")?.asString == "wifi-connected-floor" || location?.get("connected")?.asBoolean == true || checkpoint?.get("connected")?.asBoolean == true
                val effectiveMeasuredAt = if (immediateSignal) now else measuredAt ?: now
                // Freshness is checked at response time, so a slow reply is rejected. Example:
                // measuredAt 100000 and reply at 146000 gives 46 s, over 45 s, so the state is
                // stale.
                if (!IndoorFixPolicy.isFresh(effectiveMeasuredAt, SystemClock.elapsedRealtime())) { state("stale", "Location signal expired. Waiting for a fresh measurement."); return }
                // Because this comes after the freshness check, a stale failed response reports
                // stale rather than a connection error.
                if (!response.isSuccessful || body?.get("status")?.asString != "success") {
                    val authRejected = response.code() == 401 || response.code() == 403
                    state("connection_error", if (authRejected) "Your session expired. Sign in again." else "Cannot check your position with the campus server. Retrying automatically."); return
                }
                // body cannot be null here, because status matched "success".
                val hasLocation = body.get("location")?.isJsonObject == true || body.get("checkpointArrival")?.isJsonObject == true
                if (!hasLocation) { lastFix = 0L; state("unavailable", "Waiting for a reliable indoor signal. Your location will appear automatically."); return }
                // currentState is set without calling onLocationState; the listener learns of
                // tracking through onLocation, and any later different state is reported normally.
                lastFix = effectiveMeasuredAt; currentState = "tracking"; listener.onLocation(body, effectiveMeasuredAt)
            }
            // Failures of superseded calls or calls made before stop are ignored, and a cancelled
            // call reports no error.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) { if (locatingCall !== call || !active) return; locatingCall = null; if (!call.isCanceled) state("connection_error", "Connection lost. Automatic guidance will resume after reconnection.") }
        })
    }
}
