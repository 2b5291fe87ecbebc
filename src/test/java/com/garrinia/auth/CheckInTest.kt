/*
 * The check-in screen: indoor position, arrival and staff checkpoint, face self check-in,
 * companion, assistance alert; and the dashboard's check-in photo.
 */
package com.garrinia.auth

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives CheckInActivity and DashboardActivity against the local CampusServer. Each test signs in,
 * then feeds Wi-Fi scans, camera results and dialog answers through Robolectric shadows. The
 * helpers chain together: at moves the phone to one access point and waits for the screen to show
 * it, detect taps the main arrival button, and answer presses a dialog button and drains the
 * looper. Assertions run only after waitFor sees the expected text, because replies reach the
 * screen through the paused main looper.
 */
@RunWith(RobolectricTestRunner::class)
class CheckInTest : CampusTest() {
    /**
     * Three access points that, going by the screen text asserted below, stand for the CS lab
     * room, the Exit 1 assembly point and the gym staff checkpoint.
     */
    private val lab = "3c:84:6a:10:04:01"
    private val exit = "3c:84:6a:10:01:09"
    private val gym = "3c:84:6a:20:00:02"

    /**
     * Advances one second, swaps the scan results to a single access point, then advances two more
     * seconds so that timed work on the screen can read the new scan before the text is checked.
     */
    private fun CheckInActivity.at(bssid: String, shows: String) {
        later(1)
        hear(bssid)
        later(2)
        waitFor { text(R.id.networkStateText).contains(shows) }
    }

    private fun CheckInActivity.detect(): CheckInActivity = apply { findViewById<Button>(R.id.detectArrivalButton).performClick() }

    /**
     * Acts on the newest dialog only, so it must be called right after the dialog it is meant to
     * answer appears. The idle afterwards runs whatever the click posted.
     */
    private fun answer(positive: Boolean = true) = (ShadowDialog.getLatestDialog() as AlertDialog)
        .getButton(if (positive) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        .also { shadowOf(android.os.Looper.getMainLooper()).idle() }

    /**
     * One screen visits three places. The lab refuses arrival, and the exit confirms it with the
     * student's name. The gym checkpoint turns the button into a staff request that stays disabled
     * once sent, while manual arrival still opens a dialog.
     */
    @Test fun arrivalIsConfirmedAtAssemblyRefusedElsewhereAndRequestedOnceAtAStaffCheckpoint() {
        signIn("liza.tan@north.example", "north-campus-liza")
        hear(lab)
        val screen = launch(CheckInActivity::class.java)
        waitFor { screen.text(R.id.networkStateText) == "Wi-Fi estimate: Room 401 CS Lab" }
        screen.detect()
        waitFor { screen.text(R.id.arrivalStatusText) == "You are not at an assembly area yet." }
        screen.at(exit, "Exit 1")
        screen.detect()
        waitFor { screen.text(R.id.arrivalStatusText).startsWith("Campus Wi-Fi places you at assembly") }
        assertEquals("Liza Tan", screen.text(R.id.studentVerifiedText))
        screen.at(gym, "Checkpoint detected: Gym staff checkpoint")
        assertEquals(screen.getString(R.string.campus_checkpoint_request), screen.text(R.id.detectArrivalButton))
        screen.detect()
        waitFor { screen.text(R.id.arrivalStatusText) == "Check-in requested at Gym staff checkpoint. Wait for staff." }
        assertFalse(screen.findViewById<Button>(R.id.detectArrivalButton).isEnabled)
        screen.findViewById<Button>(R.id.manualArrivalButton).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Checks the order of refusals. Having no enrolled face comes first, then missing location
     * permission (sent to app settings), then being on Wi-Fi away from an exit. Only at the exit
     * does the tap open the camera and submit.
     */
    @Test fun faceSelfCheckInRefusesInOrderThenSendsThePhotoWithTheExit() {
        signIn("maria.santos@north.example", "north-campus-maria")
        hear(lab)
        val unenrolled = launch(CheckInActivity::class.java)
        waitFor { unenrolled.detect().text(R.id.requestFaceStatus) == unenrolled.getString(R.string.checkin_face_enroll) }

        enrol("maria.santos@north.example", "north-campus-maria")
        shadowOf(app as android.app.Application).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = launch(CheckInActivity::class.java)
        // The tap sits inside the condition, so it repeats on every poll until the screen, with
        // enrolment loaded, opens the app settings page.
        waitFor { screen.detect(); shadowOf(screen).nextStartedActivity?.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        screen.at(lab, "Room 401 CS Lab")
        screen.detect()
        assertEquals(screen.getString(R.string.checkin_self_wifi), screen.text(R.id.requestFaceStatus))
        screen.at(exit, "Exit 1")
        assertEquals(screen.getString(R.string.checkin_self_ready), screen.text(R.id.arrivalStatusText))
        screen.detect()
        takePhoto(screen)
        waitFor { screen.text(R.id.arrivalStatusText) == "Check-in confirmed at Exit 1, front steps." }
        assertFalse(screen.findViewById<Button>(R.id.detectArrivalButton).isEnabled)
    }

    /**
     * With manualAccounts false, arrival reveals the biometrics card, the identity photo confirms
     * the check-in, and then the companion flow runs. In that flow an empty ID is refused on the
     * field, and any edit after verification disables the companion photo until the ID is verified
     * again.
     */
    @Test fun arrivalThenIdentityPhotoThenCompanionOnACampusWithoutHostedAccounts() {
        server.campus.addProperty("manualAccounts", false)
        enrol("jon.reyes@north.example", "north-campus-jon")
        enrol("maria.santos@north.example", "north-campus-maria")
        signIn("maria.santos@north.example", "north-campus-maria")
        hear(exit)
        val screen = launch(CheckInActivity::class.java)
        waitFor { screen.shown(R.id.companionCard) && screen.text(R.id.networkStateText).contains("Exit 1") }
        screen.detect()
        waitFor { screen.shown(R.id.biometricsCard) }
        assertEquals("Arrival recorded at Exit 1, front steps.", screen.text(R.id.arrivalStatusText))
        screen.findViewById<Button>(R.id.captureFaceButton).performClick()
        takePhoto(screen)
        waitFor { screen.text(R.id.faceStatusText) == "Check-in confirmed." }

        val id = screen.findViewById<EditText>(R.id.peerStudentIdInput)
        val photo = screen.findViewById<Button>(R.id.capturePeerFaceButton)
        screen.findViewById<Button>(R.id.verifyPeerButton).performClick()
        assertEquals("Enter your companion’s campus ID.", id.error.toString())
        id.setText("22-1044-201")
        screen.findViewById<Button>(R.id.verifyPeerButton).performClick()
        waitFor { screen.text(R.id.peerNameText) == "Verified companion: Jon Reyes" }
        assertTrue(photo.isEnabled)
        // One appended space makes the text differ from the verified ID, and that alone disables
        // the photo button.
        id.append(" ")
        assertFalse(photo.isEnabled)
        screen.findViewById<Button>(R.id.verifyPeerButton).performClick()
        waitFor { photo.isEnabled }
        photo.performClick()
        takePhoto(screen)
        waitFor { screen.text(R.id.peerNameText) == "Companion Jon Reyes checked in." }
        assertEquals("", id.text.toString())
    }

    /**
     * The alert must carry the estimated room name, the scan list and the joined network, each
     * naming the same BSSID, plus a timestamp ending in Z.
     */
    @Test fun assistanceAlertSendsPlaceScansAndJoinedNetwork() {
        signIn("liza.tan@north.example", "north-campus-liza")
        hear(lab, joined = lab)
        val screen = launch(CheckInActivity::class.java)
        waitFor { screen.text(R.id.networkStateText) == "Wi-Fi estimate: Room 401 CS Lab" }
        screen.findViewById<Button>(R.id.distressButton).performClick()
        answer()
        waitFor { server.alerts.isNotEmpty() && ShadowDialog.getLatestDialog().isShowing }
        val alert = server.alerts.single()
        assertEquals("Room 401 CS Lab", alert["location"].asString)
        assertEquals(lab, alert["scans"].asJsonArray[0].asJsonObject["macAddress"].asString)
        assertEquals(lab, alert["connectedWifi"].asJsonObject["macAddress"].asString)
        assertTrue(alert["timestamp"].asString.endsWith("Z"))
    }

    /**
     * Runs the dashboard photo flow twice. With hosted accounts, a dialog offers enrolment and
     * removal asks for confirmation. With manualAccounts false, the register button is tapped
     * directly, a cancelled camera is reported, and a later dashboard shows the photo frame.
     */
    @Test fun dashboardPhotoIsOfferedRegisteredAndRemoved() {
        val user = signIn("maria.santos@north.example", "north-campus-maria")
        val dashboard = { launch(DashboardActivity::class.java, Intent(app, DashboardActivity::class.java).putExtra("USER_ROLE", user.role)) }
        val screen = dashboard()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Register your face here before requesting a check-in.", screen.text(R.id.photoStatusText))
        answer()
        takePhoto(screen)
        waitFor { screen.text(R.id.photoStatusText) == "Face enrolled for check-in." }
        assertEquals("Change photo", screen.text(R.id.registerPhotoButton))
        screen.findViewById<Button>(R.id.removePhotoButton).performClick()
        answer()
        waitFor { screen.text(R.id.photoStatusText) == "Register your face here before requesting a check-in." }
        assertFalse(screen.shown(R.id.removePhotoButton))

        server.campus.addProperty("manualAccounts", false)
        val direct = dashboard()
        waitFor { direct.findViewById<Button>(R.id.registerPhotoButton).isEnabled && direct.shown(R.id.photoContainer) }
        direct.findViewById<Button>(R.id.registerPhotoButton).performClick()
        // saved = false writes no file and returns RESULT_CANCELED, which the screen reports as no
        // photo captured.
        takePhoto(direct, saved = false)
        assertEquals("No photo was captured.", direct.text(R.id.photoStatusText))
        direct.findViewById<Button>(R.id.registerPhotoButton).performClick()
        takePhoto(direct)
        waitFor { direct.text(R.id.photoStatusText) == "Face enrolled for check-in." }
        val again = dashboard()
        waitFor { again.shown(R.id.studentPhotoFrame) }
    }
}
