/*
 * Starts the app the way its host does here: under Robolectric, from the manifest's launcher
 * intent, against the campus server's stand-in started on this machine. It signs in with the
 * account given by -Demail and -Dpassword (else the first account of stubs/campus.json) and
 * prints what the screens show. Run: mvn -q test -Dtest=StartApp
 */
package com.garrinia.stub

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedLooper

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = CampusServer()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("garrinia_prefs", Context.MODE_PRIVATE).edit().putString("server_url", server.start()).commit()
        try {
            val first = JsonParser.parseString(File("stubs/campus.json").readText()).asJsonObject["accounts"].asJsonArray[0].asJsonObject
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val login = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
            println("Started ${login.javaClass.simpleName} against ${app.getSharedPreferences("garrinia_prefs", 0).getString("server_url", null)}")
            login.findViewById<EditText>(com.garrinia.auth.R.id.emailInput).setText(System.getProperty("email") ?: first["email"].asString)
            login.findViewById<EditText>(com.garrinia.auth.R.id.passwordInput).setText(System.getProperty("password") ?: first["password"].asString)
            login.findViewById<TextView>(com.garrinia.auth.R.id.loginButton).performClick()
            val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
            // Robolectric's paused main looper runs queued work only when idled, unlike a device;
            // 400 rounds of idle plus a 25 ms poll allow about 10 seconds.
            repeat(400) {
                looper.idle()
                val next = shadowOf(login).nextStartedActivity
                if (next != null) {
                    // Robolectric records the started intent without launching it, so the screen
                    // is built here.
                    val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                    println("Signed in: ${screen.javaClass.simpleName} shows \"${screen.findViewById<TextView>(com.garrinia.auth.R.id.detailsText).text}\"")
                    return
                }
                val error = login.findViewById<TextView>(com.garrinia.auth.R.id.errorText).text
                if (error.isNotEmpty()) { println("Sign-in refused: $error"); return }
                looper.poll(25)
            }
            error("No answer from the campus server")
        } finally {
            server.stop()
        }
    }
}
