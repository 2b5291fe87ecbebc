/*
 * Shared set-up of the screen tests: a fresh campus stand-in for each test, saved as the app's
 * server, and helpers that sign in and wait for replies on the main looper.
 */
package com.garrinia.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.garrinia.stub.CampusServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedLooper

abstract class CampusTest {
    protected val server = CampusServer()
    protected lateinit var url: String
    protected val app: Context get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("garrinia_prefs", Context.MODE_PRIVATE)
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before fun startServer() {
        url = server.start()
        ApiClient.reset()
        prefs.edit().clear().putString("server_url", url).commit()
    }

    @After fun stopServer() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        ApiClient.reset()
    }

    /** Signs in through the app's own service and stores the session as the sign-in screen does. */
    protected fun signIn(email: String, password: String): User {
        val body = ApiClient.getService(app).login(LoginRequest(email, password)).execute().body()!!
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

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
}
