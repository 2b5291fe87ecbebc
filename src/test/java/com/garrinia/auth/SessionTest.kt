/*
 * The dashboard, its session check, sign-out, the password dialog and the drill alert.
 */
package com.garrinia.auth

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest : CampusTest() {
    /**
     * The dashboard is launched with the three extras it reads, filled from the signed-in account.
     */
    private fun dashboard(email: String, password: String): DashboardActivity {
        val user = signIn(email, password)
        return launch(DashboardActivity::class.java, Intent(app, DashboardActivity::class.java)
            .putExtra("USER_NAME", user.name).putExtra("USER_ROLE", user.role).putExtra("USER_EMAIL", user.email))
    }

    private fun teacherDashboard() = dashboard("liza.tan@north.example", "north-campus-liza")

    /**
     * Fields are collected depth-first in layout order, so the destructuring in the password test
     * relies on the dialog listing current, new and confirmation in that order.
     */
    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Signing out must clear the token but keep server_url equal to the running server's address,
     * and the launched screen must be LoginActivity.
     */
    @Test fun signOutKeepsTheServerAddress() {
        val screen = teacherDashboard()
        assertEquals("Liza Tan · Teacher\nliza.tan@north.example", screen.text(R.id.detailsText))
        assertEquals(true, screen.shown(R.id.teacherCheckpointButton))
        screen.findViewById<Button>(R.id.logoutButton).performClick()
        assertNull(prefs.getString("auth_token", null))
        assertEquals(url, prefs.getString("server_url", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test fun rejectedTokenSignsOutButANetworkFailureDoesNot() {
        val screen = teacherDashboard()
        val token = prefs.getString("auth_token", null)!!
        // The first session check must accept the token: it stays the same and the screen stays
        // open.
        later(16)
        waitFor { prefs.getString("auth_token", null) == token && !screen.isFinishing }
        // The server forgets the token when the password changes elsewhere.
        ApiClient.getService(app).changePassword("Bearer $token", CampusPasswordChange("north-campus-liza", "a-new-password-for-liza")).execute()
        // Changing the password drops the token it was sent with, so the next check gets 401. The
        // dashboard must then finish, show the toast and clear the token, while keeping the server
        // address.
        later(16)
        waitFor { screen.isFinishing }
        assertEquals("Campus access ended. Sign in again.", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("auth_token", null))
        assertEquals(url, prefs.getString("server_url", null))

        val other = dashboard("jon.reyes@north.example", "north-campus-jon")
        // With the server stopped, the check fails as a network error rather than a refusal. A
        // negative result cannot be waited for, so the main looper is idled 20 times with short
        // sleeps before the screen and token are checked.
        server.stop()
        later(16)
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(false, other.isFinishing)
        assertNotEquals(null, prefs.getString("auth_token", null))
        // The restarted server binds a new free port, so `url` is reassigned.
        url = server.start()
    }

    @Test fun passwordDialogRulesAndServerAnswer() {
        val screen = teacherDashboard()
        val oldToken = prefs.getString("auth_token", null)!!
        screen.findViewById<Button>(R.id.changePasswordButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (current, updated, confirmation) = fields(dialog.window!!.decorView)
        val submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        fun attempt(now: String, next: String, again: String) {
            // Errors are cleared before each attempt so that an assertion cannot see an error left
            // from the previous one.
            listOf(current, updated, confirmation).forEach { it.error = null }
            current.setText(now); updated.setText(next); confirmation.setText(again); submit.performClick()
        }
        // The local checks come first. An empty current password is refused. " eleven-ch " is 11
        // characters with its spaces and 9 without, both below 12. 129 characters is above 128. A
        // confirmation differing in one character sets the error on the confirmation field.
        attempt("", "long-enough-password", "long-enough-password")
        assertEquals(screen.getString(R.string.password_current), current.error)
        attempt("north-campus-liza", " eleven-ch ", " eleven-ch ")
        assertEquals(screen.getString(R.string.password_length), updated.error)
        attempt("north-campus-liza", "x".repeat(129), "x".repeat(129))
        assertEquals(screen.getString(R.string.password_length), updated.error)
        attempt("north-campus-liza", "long-enough-password", "long-enough-passwore")
        assertEquals(screen.getString(R.string.password_mismatch), confirmation.error)

        // A wrong current password passes the local checks. The server's 403 text must then appear
        // on the current field, which takes a wait for the reply.
        attempt("not-the-password", "long-enough-password", "long-enough-password")
        waitFor { current.error != null }
        assertEquals("Your current password is incorrect.", current.error)

        // On success the dialog closes and a new token is stored. The server issues a fresh token
        // and forgets the one used, so the old one now gets 401 and the new one 200.
        attempt("north-campus-liza", "long-enough-password", "long-enough-password")
        waitFor { !dialog.isShowing }
        val newToken = prefs.getString("auth_token", null)!!
        assertNotEquals(oldToken, newToken)
        assertEquals(401, ApiClient.getService(app).validateToken("Bearer $oldToken").execute().code())
        assertEquals(200, ApiClient.getService(app).validateToken("Bearer $newToken").execute().code())
    }

    @Test fun newDrillOpensTheMapOnce() {
        val screen = dashboard("maria.santos@north.example", "north-campus-maria")
        // A dialog shows when this dashboard opens; it is dismissed so the drill's effects can be
        // told apart.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        // From here the server reports the drill with id 7 as active, and the dashboard must open
        // the map and toast that drill's name.
        server.activeDrillId = 7
        later(4)
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(NavigationActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals("Active drill: Fire drill, fourth floor", ShadowToast.getTextOfLatestToast())
        // Three more rounds of waiting with the same drill still active must start nothing, so one
        // drill opens the map only once.
        repeat(3) { later(4); repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
