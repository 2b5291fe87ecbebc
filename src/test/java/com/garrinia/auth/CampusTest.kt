/*
 * Shared set-up of the screen tests: a fresh campus stand-in for each test, saved as the app's
 * server, and helpers that sign in and wait for replies on the main looper.
 */
package com.garrinia.auth

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.garrinia.stub.CampusServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

abstract class CampusTest {
    protected val server = CampusServer()
    protected lateinit var url: String
    protected val app: Context get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("garrinia_prefs", Context.MODE_PRIVATE)
    protected val controllers = mutableListOf<ActivityController<*>>()

    @Before fun startServer() {
        url = server.start()
        ApiClient.reset()
        prefs.edit().clear().putString("server_url", url).commit()
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        // A phone reports no scan results as an empty list.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(emptyList())
        // FileProvider caches its roots per authority; each test has a new cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stopServer() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        ApiClient.reset()
    }

    private fun login(email: String, password: String) = ApiClient.getService(app).login(LoginRequest(email, password)).execute().body()!!

    /** Signs in through the app's own service and stores the session as the sign-in screen does. */
    protected fun signIn(email: String, password: String): User {
        val body = login(email, password)
        prefs.edit().putString("auth_token", body.session!!.token).putString("user_id", body.user!!.id)
            .putString("user_role", body.user!!.role).putString("session_campus_id", body.campusId).commit()
        return body.user!!
    }

    protected fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** Runs the main looper until the condition holds, letting network replies arrive. */
    protected fun waitFor(condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        repeat(400) {
            looper.idle()
            if (condition()) return
            looper.poll(25)
        }
        fail("Timed out waiting for the screen")
    }

    protected fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Location allowed and on, Wi-Fi on, these access points just scanned, and one joined if given. */
    protected fun hear(vararg bssids: String, joined: String? = null) {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        val now = SystemClock.elapsedRealtime() * 1000
        wifi.setScanResults(bssids.map { ShadowScanResult.newInstance("campus", it, "", -55, 2412).apply { timestamp = now } })
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also {
            if (joined != null) { shadowOf(it).setBSSID(joined); shadowOf(it).setRssi(-50); shadowOf(it).setSupplicantState(SupplicantState.COMPLETED) }
        })
    }

    /** Plays the camera app: writes a JPEG where the app asked and returns the result. */
    protected fun takePhoto(activity: Activity, saved: Boolean = true) {
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .first { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        if (saved) ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(app.cacheDir, "check-in-photos/${uri.lastPathSegment}"))
        shadowOf(activity).receiveResult(request, if (saved) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Enrols a check-in photo for an account through the app's service. */
    protected fun enrol(email: String, password: String) {
        val token = login(email, password).session!!.token
        ApiClient.getService(app).registerStudentPhoto("Bearer $token", PhotoRegistrationRequest("/9j/4AAQSkZJRg==")).execute()
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
}
