/*
 * Shows the signed-in user's dashboard. For students it also manages a check-in face photo and
 * watches for active drills. In onCreate, a student's campus settings decide whether the peers
 * button and photo section appear; when face verification is on, refreshPhotoStatus loads the
 * photo state and may queue an enrollment prompt that is shown only once the screen is resumed.
 * Upload, removal and status all go through photoRequest, and setPhotoBusy keeps the photo buttons
 * disabled while the camera or a request is running. While resumed, pollDrill checks every three
 * seconds and opens navigation the first time a new drill id appears, unless photo work or the
 * enrollment dialog is in progress.
 */
package com.garrinia.auth

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : CampusSessionActivity() {
    private lateinit var authService: AuthService
    /**
     * True only when the USER_ROLE extra is exactly "Student"; it gates both the campus settings
     * request and drill polling.
     */
    private var student = false
    private var hasPhoto = false
    /**
     * Set when the photo status says a prompt is due but the screen may not be resumed;
     * offerEnrollment clears it.
     */
    private var enrollmentOfferPending = false
    /**
     * Saved and restored across recreation, so the automatic prompt is offered at most once.
     */
    private var enrollmentPromptShown = false
    private var enrollmentDialog: AlertDialog? = null
    /**
     * Read by the drill poll so a new drill does not pull the user away in the middle of photo
     * work.
     */
    private var takingOrSavingPhoto = false
    /**
     * When true, the photo button goes through the consent dialog first, the remove button can
     * appear, and the returned photo is not drawn locally.
     */
    internal var hostedPhotos = false
    /**
     * Id of the last drill announced; the same id again does not trigger navigation.
     */
    private var currentDrillId: Int? = null
    /**
     * The only poll request whose callbacks are acted on; replacing or nulling it turns older
     * callbacks into no-ops.
     */
    private var drillCall: Call<ActiveDrillResponse>? = null
    private val handler = Handler(Looper.getMainLooper())
    private val drillPoll = object : Runnable { override fun run() { pollDrill() } }
    /**
     * Captured photos go to uploadPhoto and errors to showPhotoError, so every camera session ends
     * by clearing the busy state.
     */
    private val camera = FaceCamera(this, "enrollment", ::uploadPhoto, ::showPhotoError)
    /**
     * Returns null when no token is stored, which makes each request method return before
     * contacting the server.
     */
    private fun getToken(): String? = getSharedPreferences("garrinia_prefs", MODE_PRIVATE).getString("auth_token", null)
    private fun getPhotoStatus() = findViewById<TextView>(R.id.photoStatusText)
    private fun getPhotoButton() = findViewById<Button>(R.id.registerPhotoButton)
    private fun getRemovePhotoButton() = findViewById<Button>(R.id.removePhotoButton)
    private fun getPhotoFrame() = findViewById<ImageView>(R.id.studentPhotoFrame)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        val name = intent.getStringExtra("USER_NAME") ?: "User"
        val role = intent.getStringExtra("USER_ROLE") ?: "Student"
        val email = intent.getStringExtra("USER_EMAIL") ?: ""
        student = role == "Student"
        enrollmentPromptShown = savedInstanceState?.getBoolean(STATE_ENROLLMENT_PROMPT_SHOWN) ?: false
        findViewById<TextView>(R.id.detailsText).text = "$name · $role\n$email"
        val photoContainer = findViewById<View>(R.id.photoContainer)
        photoContainer.visibility = View.GONE
        authService = ApiClient.getService(this)
        if (student) {
            val peersButton = findViewById<Button>(R.id.peersButton)
            peersButton.setOnClickListener { startActivity(Intent(this, PeerReportActivity::class.java)) }
            // Failure is ignored, so the photo section stays hidden.
            photoRequest(authService.getCampusAuth(), {}) { config ->
                peersButton.visibility = if (config.campusRegistration) View.VISIBLE else View.GONE
                if (config.faceVerification) {
                    // manualAccounts both selects hosted mode and is passed to refreshPhotoStatus
                    // as the flag that allows an enrollment prompt.
                    hostedPhotos = config.manualAccounts
                    photoContainer.visibility = View.VISIBLE
                    refreshPhotoStatus(config.manualAccounts)
                }
            }
        }
        findViewById<Button>(R.id.teacherCheckpointButton).apply {
            if (!student) visibility = View.VISIBLE
            setOnClickListener { startActivity(Intent(this@DashboardActivity, TeacherCheckpointActivity::class.java)) }
        }
        findViewById<Button>(R.id.connectionButton).setOnClickListener { startActivity(Intent(this, ConnectionActivity::class.java)) }
        findViewById<Button>(R.id.checkInButton).setOnClickListener { startActivity(Intent(this, CheckInActivity::class.java)) }
        findViewById<Button>(R.id.navigationButton).setOnClickListener { startActivity(Intent(this, NavigationActivity::class.java)) }
        findViewById<Button>(R.id.changePasswordButton).setOnClickListener { showChangePassword() }
        findViewById<Button>(R.id.logoutButton).setOnClickListener { ApiClient.clearSession(this); returnToLogin() }
        getPhotoButton().setOnClickListener {
            if (hostedPhotos) offerEnrollment() else openCamera()
        }
        getRemovePhotoButton().setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Remove check-in photo?")
                .setMessage("You can register a new photo later or check in with a marshal.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove") { _, _ -> removePhoto() }
                .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_ENROLLMENT_PROMPT_SHOWN, enrollmentPromptShown)
        super.onSaveInstanceState(outState)
    }

    private fun offerEnrollment() {
        // Prevents stacking a second dialog when the button and the posted resume check both try
        // to offer.
        if (enrollmentDialog?.isShowing == true) return
        enrollmentOfferPending = false
        enrollmentPromptShown = true
        enrollmentDialog = AlertDialog.Builder(this)
            .setTitle("Enroll your face for check-in")
            .setMessage("Take a selfie to set up self check-in. GarriNia encrypts your enrollment photo and compares it with check-in photos. You can remove it from this dashboard.")
            .setNegativeButton("Later", null)
            .setPositiveButton("Agree and open camera") { _, _ -> openCamera() }
            .show()
    }

    private fun offerEnrollmentWhenVisible() {
        // Network callbacks can arrive while another screen is in front; in that case the offer
        // stays pending and onResume posts this check again.
        if (enrollmentOfferPending && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            offerEnrollment()
        }
    }

    private fun openCamera() {
        // Busy stays set until the upload finishes or showPhotoError runs, so the buttons cannot
        // start a second capture.
        setPhotoBusy(true)
        camera.launch()
    }

    private fun setPhotoBusy(busy: Boolean) {
        takingOrSavingPhoto = busy
        getPhotoButton().isEnabled = !busy
        getRemovePhotoButton().isEnabled = !busy
    }

    internal fun refreshPhotoStatus(offerEnrollment: Boolean = false) {
        val token = getToken() ?: return
        setPhotoBusy(true)
        photoRequest(authService.getPhotoStatus("Bearer $token"), ::showPhotoError) {
            showPhotoStatus(it.hasPhoto)
            // Relies on hasPhoto just set by showPhotoStatus, so it must stay after that call.
            // Example: prompt allowed, no photo, never shown before gives pending true.
            enrollmentOfferPending = offerEnrollment && !hasPhoto && !enrollmentPromptShown
            offerEnrollmentWhenVisible()
            // The photo may arrive as a data URI; only the part after the comma is Base64.
            if (!hostedPhotos && it.photoBase64 != null) runCatching {
                val bytes = Base64.decode(it.photoBase64.substringAfter(','), Base64.DEFAULT)
                getPhotoFrame().setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                getPhotoFrame().visibility = View.VISIBLE
            }
        }
    }

    private fun showPhotoStatus(registered: Boolean) {
        hasPhoto = registered
        getPhotoStatus().setText(if (hasPhoto) "Face enrolled for check-in." else "Register your face here before requesting a check-in.")
        getPhotoButton().setText(if (hasPhoto) "Change photo" else "Register photo")
        // Removal is offered only for hosted photos that exist.
        getRemovePhotoButton().visibility = if (hostedPhotos && hasPhoto) View.VISIBLE else View.GONE
        if (!hasPhoto) {
            getPhotoFrame().setImageDrawable(null)
            getPhotoFrame().visibility = View.GONE
        }
        // Every successful photo request ends here, re-enabling both buttons.
        setPhotoBusy(false)
    }

    internal fun uploadPhoto(photo: String) {
        val token = getToken()
        // openCamera already set busy, so busy must be cleared when there is no token.
        if (token == null) { setPhotoBusy(false); return }
        setPhotoBusy(true)
        getPhotoStatus().setText("Uploading photo\u2026")
        photoRequest(authService.registerStudentPhoto("Bearer $token", PhotoRegistrationRequest(photo)), ::showPhotoError) { showPhotoStatus(true) }
    }

    private fun removePhoto() {
        val token = getToken() ?: return
        setPhotoBusy(true)
        photoRequest(authService.removeStudentPhoto("Bearer $token"), ::showPhotoError) { showPhotoStatus(false) }
    }

    internal fun showPhotoError(message: String) { getPhotoStatus().text = message; setPhotoBusy(false) }

    private fun <T> photoRequest(call: Call<T>, failure: (String) -> Unit, success: (T) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // Late responses after the activity is finishing or destroyed are dropped so no
                // views are touched.
                if (isFinishing || isDestroyed) return
                val body = response.body()
                // On error, prefer the server's "message" field over the generic text.
                if (response.isSuccessful && body != null) success(body) else failure(runCatching { response.errorBody()?.string()?.let { JsonParser.parseString(it).asJsonObject.get("message")?.asString } }.getOrNull() ?: "Could not update your photo. Try again or check in with a marshal.")
            }
            override fun onFailure(call: Call<T>, error: Throwable) { if (!isFinishing && !isDestroyed) failure("Couldn't connect. Try again or check in with a marshal.") }
        })
    }

    override fun onResume() {
        super.onResume()
        // Posted rather than called so the check runs after onResume returns, when the lifecycle
        // state has reached RESUMED.
        if (enrollmentOfferPending) handler.post(::offerEnrollmentWhenVisible)
        // Polls immediately on each resume; later polls are scheduled by nextPoll.
        if (student && !isFinishing) handler.post(drillPoll)
    }

    override fun onPause() {
        // Polling runs only in the foreground; cancelling and nulling drillCall makes any late
        // callback fail the identity check, so it schedules nothing.
        handler.removeCallbacks(drillPoll)
        drillCall?.cancel()
        drillCall = null
        super.onPause()
    }

    private fun pollDrill() {
        val token = getToken() ?: return
        val call = authService.getActiveDrill("Bearer $token")
        drillCall = call; call.enqueue(object : Callback<ActiveDrillResponse> {
            override fun onResponse(call: Call<ActiveDrillResponse>, response: Response<ActiveDrillResponse>) {
                // A callback from a request cancelled in onPause or superseded is ignored and does
                // not reschedule.
                if (this@DashboardActivity.drillCall != call) return
                val drill = response.body()?.activeDrill
                // Only a change of drill id acts. Example: last id 4, server says 4 gives nothing;
                // 7 gives a toast and navigation with id 7; no drill resets the id, so drill 4
                // would be announced again later. Unsuccessful responses change nothing.
                if (response.isSuccessful && currentDrillId != drill?.id) when {
                    drill == null -> currentDrillId = null
                    // The id is not recorded, so the same drill is announced on a later poll once
                    // the photo work or dialog ends.
                    takingOrSavingPhoto || enrollmentDialog?.isShowing == true -> Unit
                    else -> {
                        currentDrillId = drill.id
                        Toast.makeText(this@DashboardActivity, "Active drill: ${drill.name}", Toast.LENGTH_LONG).show()
                        startActivity(Intent(this@DashboardActivity, NavigationActivity::class.java))
                    }
                }
                nextPoll(call)
            }
            // Network failures just wait for the next poll.
            override fun onFailure(call: Call<ActiveDrillResponse>, error: Throwable) = nextPoll(call)
        })
    }

    // Only the request still in flight schedules the next poll.
    private fun nextPoll(check: Call<ActiveDrillResponse>) {
        if (drillCall != check) return
        drillCall = null
        // The delay runs from the end of one request, so polls never overlap.
        handler.postDelayed(drillPoll, 3_000)
    }

    private companion object {
        /**
         * Bundle key for enrollmentPromptShown.
         */
        const val STATE_ENROLLMENT_PROMPT_SHOWN = "enrollmentPromptShown"
    }
}
