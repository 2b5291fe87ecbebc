/*
 * Signing in from the launcher intent, as a person does it.
 */
package com.garrinia.auth

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : CampusTest() {
    /**
     * The test opens from the package's launch intent rather than building one, so it also checks
     * that the launcher resolves to LoginActivity.
     */
    private fun typeAndSignIn(email: String, password: String): LoginActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launcher.component!!.className)
        return launch(LoginActivity::class.java, launcher).apply {
            findViewById<EditText>(R.id.emailInput).setText(email)
            findViewById<EditText>(R.id.passwordInput).setText(password)
            findViewById<Button>(R.id.loginButton).performClick()
        }
    }

    @Test fun signInOpensTheDashboardWithTheAccount() {
        val login = typeAndSignIn("maria.santos@north.example", "north-campus-maria")
        var next: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns, so it is saved into `next` inside the
        // wait rather than read a second time.
        waitFor { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        // Both values come from the server's login reply: the account id and the top-level
        // campusId.
        assertEquals("22-1043-517", prefs.getString("user_id", null))
        assertEquals("north", prefs.getString("session_campus_id", null))
        val dashboard = launch(DashboardActivity::class.java, next!!)
        assertEquals("Maria Santos · Student\nmaria.santos@north.example", dashboard.text(R.id.detailsText))
    }

    /**
     * The shown text is the server's 401 message rather than a local one, and no token may be
     * stored after the refusal.
     */
    @Test fun wrongPasswordShowsTheServersMessage() {
        val login = typeAndSignIn("maria.santos@north.example", "not-her-password")
        waitFor { login.shown(R.id.errorText) }
        assertEquals("Incorrect email or password.", login.text(R.id.errorText))
        assertNull(prefs.getString("auth_token", null))
    }

    /**
     * The error must show at once, without any wait for a reply. The button stays enabled for
     * another try, and no screen is opened.
     */
    @Test fun emptyFieldSendsNothing() {
        val login = typeAndSignIn("maria.santos@north.example", "")
        assertTrue(login.shown(R.id.errorText))
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
