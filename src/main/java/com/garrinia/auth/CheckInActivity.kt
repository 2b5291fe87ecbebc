/*
 * Runs a campus evacuation check-in screen for a signed-in user. It loads campus settings,
 * receives Wi-Fi location estimates from an indoor tracker, and lets the user confirm arrival in
 * one of three ways: an arrival request, a staff-checkpoint request, or a face photo taken at a
 * checkpoint. Location callbacks, capture callbacks and server replies all write a shared set of
 * flags, and updateRequestButton recomputes the main button's label and enabled state from them
 * after each change. Every network call goes through request, which ignores replies after the
 * activity is finishing. Pending capture state and the permission flag are saved in the instance
 * bundle so they survive recreation.
 */
package com.garrinia.auth

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the tracker's Listener, so onLocation and onLocationState receive estimates while the
 * tracker runs between onResume and onPause.
 */
class CheckInActivity : CampusSessionActivity(), IndoorLocationTracker.Listener {
    private lateinit var studentId: String
    private lateinit var service: AuthService
    private lateinit var tracker: IndoorLocationTracker
    private lateinit var networkStatus: TextView
    private lateinit var arrivalStatus: TextView
    private lateinit var faceStatus: TextView
    private lateinit var peerStatus: TextView
    private lateinit var peerInput: EditText
    private lateinit var identityCard: View
    private lateinit var detectButton: Button
    private lateinit var faceButton: Button
    private lateinit var peerButton: Button
    private lateinit var verifyPeerButton: Button
    private lateinit var distressButton: Button
    /**
     * Whatever the user grants or denies, the tracker is asked to retry. The guard is needed
     * because onCreate returns before creating the tracker when it redirects to login.
     */
    private val locationPermission: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { if (::tracker.isInitialized) tracker.retry() }
    /**
     * Built when the activity is constructed. A finished capture arrives in submitPhoto and a
     * failed one in captureFailed.
     */
    private val camera = FaceCamera(this, "assembly", ::submitPhoto, ::captureFailed)
    /**
     * Holds either the checkpoint id from a checkpointArrival result or an EXIT- room id. It is
     * cleared whenever the location is lost.
     */
    private var currentCheckpoint: String? = null
    /**
     * Readable place name, shown in the distress dialog and sent with distress alerts.
     */
    private var currentPlace: String? = null
    private var student = false; private var campusLoaded = false; private var selfieVerified = false
    private var sendingCheckIn = false; private var captureInProgress = false; private var hostedAccount = false
    /**
     * enrolledPhoto stays null until the photo-status reply arrives. Only an explicit false blocks
     * face check-in, so an unknown status still lets the capture proceed.
     */
    private var faceVerification = false; private var enrolledPhoto: Boolean? = null; private var verifiedPeer: String? = null
    private var staffCheckpoint = false; private var checkpointReady = false
    private var pendingPeer: String? = null
    private var pendingFaceCheckpoint: String? = null
    /**
     * awaitingCamera marks a capture that was launched but has not returned. It is restored into
     * captureInProgress so the buttons stay disabled after the activity is recreated.
     */
    private var awaitingCamera = false; private var requestedPermission = false

    // Students check themselves in on hosted accounts or at staff checkpoints.
    private val useSelfCheckIn: Boolean
        get() = student && (hostedAccount || staffCheckpoint)

    /**
     * Passed to the tracker as a function reference, so every call reads the currently stored
     * token.
     */
    private fun getToken(): String = "Bearer " + preferences().getString("auth_token", "")
    private fun preferences(): SharedPreferences = getSharedPreferences("garrinia_prefs", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank or missing user id or token sends the user to login and ends onCreate before any
        // view or tracker exists. This is why the lifecycle methods check tracker.isInitialized.
        studentId = preferences().getString("user_id", null)?.takeIf { it.isNotBlank() } ?: run {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        if (preferences().getString("auth_token", null).isNullOrBlank()) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_checkin)
        service = ApiClient.getService(this)
        tracker = IndoorLocationTracker(this, service, ::getToken, this)
        networkStatus = findViewById(R.id.networkStateText)
        arrivalStatus = findViewById(R.id.arrivalStatusText)
        faceStatus = findViewById(R.id.faceStatusText)
        peerStatus = findViewById(R.id.peerNameText)
        peerInput = findViewById(R.id.peerStudentIdInput)
        identityCard = findViewById(R.id.biometricsCard)
        detectButton = findViewById(R.id.detectArrivalButton)
        faceButton = findViewById(R.id.captureFaceButton)
        peerButton = findViewById(R.id.capturePeerFaceButton)
        verifyPeerButton = findViewById(R.id.verifyPeerButton)
        distressButton = findViewById(R.id.distressButton)
        // Only the exact role string "Student" enables the student paths.
        student = preferences().getString("user_role", null) == "Student"
        selfieVerified = savedInstanceState?.getBoolean("selfieVerified") ?: false
        pendingPeer = savedInstanceState?.getString("pendingPeer")
        pendingFaceCheckpoint = savedInstanceState?.getString("pendingFaceCheckpoint")
        awaitingCamera = savedInstanceState?.getBoolean("awaitingCamera") ?: false
        captureInProgress = awaitingCamera
        requestedPermission = savedInstanceState?.getBoolean("requestedLocationPermission") ?: false
        if (selfieVerified) arrivalStatus.setText(R.string.campus_checkpoint_confirmed)
        // Runs before campus settings arrive. A student then sees the self check-in label, and the
        // button stays enabled so a tap can show the loading message.
        updateRequestButton()
        // On failure auth is null, so campusLoaded stays false and every later detect tap only
        // shows the loading message.
        request(service.getCampusAuth(), {}) { auth, _ ->
            campusLoaded = auth != null
            hostedAccount = auth?.manualAccounts == true
            // Face verification is only ever turned on for students, whatever the server reports.
            faceVerification = auth?.faceVerification == true && student
            if (auth?.staffCheckpointCheckIn == true) {
                staffCheckpoint = true
                identityCard.visibility = View.GONE
                // Replaces the text only when no checkpoint has been seen and the selfie is not
                // verified, because an earlier location callback may already have written a more
                // specific status.
                if (currentCheckpoint == null && !selfieVerified) arrivalStatus.setText(R.string.campus_checkpoint_staff_checkin)
            }
            updateRequestButton()
            findViewById<Button>(R.id.checkinPeerButton).visibility = if (student && auth?.campusRegistration == true) View.VISIBLE else View.GONE
            // The companion card shows only when face verification is on and the campus does not
            // use manual accounts.
            findViewById<View>(R.id.companionCard).visibility = if (!faceVerification || auth?.manualAccounts == true) View.GONE else View.VISIBLE
            // Photo status is fetched only when the face path would be used. A failed call leaves
            // enrolledPhoto null.
            if (faceVerification && useSelfCheckIn) request(service.getPhotoStatus(getToken()), {}) { status, _ -> enrolledPhoto = status?.hasPhoto }
        }
        findViewById<Button>(R.id.backToDashboardButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.checkinPeerButton).setOnClickListener {
            startActivity(Intent(this, PeerReportActivity::class.java))
        }
        findViewById<Button>(R.id.checkinLocationPermissionButton).setOnClickListener { enableLocation() }
        findViewById<Button>(R.id.manualArrivalButton).setOnClickListener {
            AlertDialog.Builder(this).setTitle("Check in with a marshal")
                .setMessage("Tell a campus marshal your student ID so they can confirm your arrival in the dashboard.")
                .setPositiveButton("OK", null).show()
        }
        detectButton.setOnClickListener {
            // Routes each tap. For example, with campus loaded, student=true and
            // hostedAccount=true, useSelfCheckIn is true, so the face flow starts. A non-student
            // always goes to checkArrival.
            if (!campusLoaded) requestFaceMessage(getString(R.string.checkin_campus_loading)) else if (useSelfCheckIn) startFaceCheckIn() else checkArrival()
        }
        faceButton.setOnClickListener { beginCapture(null) }
        // Peer capture is possible only after verifyCompanion has stored a verified id.
        peerButton.setOnClickListener { verifiedPeer?.let(::beginCapture) }
        verifyPeerButton.setOnClickListener { verifyCompanion() }
        distressButton.setOnClickListener { sendDistress() }
        peerInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Any edit to the companion ID drops the earlier verification. This stops a photo from
            // being sent for an ID other than the one that was checked.
            override fun afterTextChanged(s: Editable?) { verifiedPeer = null; peerButton.isEnabled = false }
        })
    }

    override fun onResume() {
        super.onResume()
        if (::tracker.isInitialized) {
            tracker.start()
            // Prompts on its own only while no request has been made yet. That flag is saved
            // across recreation, so the prompt does not repeat on every resume.
            if (!requestedPermission && !hasLocationPermission()) enableLocation()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("pendingPeer", pendingPeer); outState.putString("pendingFaceCheckpoint", pendingFaceCheckpoint)
        outState.putBoolean("awaitingCamera", awaitingCamera)
        outState.putBoolean("selfieVerified", selfieVerified)
        outState.putBoolean("requestedLocationPermission", requestedPermission)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        if (::tracker.isInitialized) tracker.stop()
        super.onPause()
    }

    override fun onLocation(result: JsonObject, measuredAtMs: Long) {
        findViewById<Button>(R.id.checkinLocationPermissionButton).visibility = View.GONE
        // Results that carry a checkpointArrival object take this branch and return early. The
        // plain location branch below is skipped for them.
        val checkpoint = result.get("checkpointArrival")?.takeIf { it.isJsonObject }?.asJsonObject
        if (checkpoint != null) {
            // Seeing a checkpoint switches this instance into staff-checkpoint mode even if campus
            // settings did not enable it. Later results without a checkpoint keep the mode and
            // only clear the checkpoint.
            staffCheckpoint = true
            currentCheckpoint = checkpoint.get("id").asString
            val place = checkpoint.get("name").asString
            currentPlace = place
            val confirmed = checkpoint.get("confirmed").asBoolean
            val requested = checkpoint.get("requested").asBoolean
            if (confirmed) { selfieVerified = true; findViewById<TextView>(R.id.requestFaceStatus).visibility = View.GONE }
            // Example: confirmed=false, requested=true, not self check-in gives
            // checkpointReady=false, so a staff request cannot be sent twice while waiting. Self
            // check-in students stay ready regardless of requested.
            checkpointReady = !confirmed && (useSelfCheckIn || !requested)
            updateRequestButton()
            networkStatus.text = getString(R.string.campus_checkpoint_detected, place)
            arrivalStatus.text = when {
                confirmed -> getString(R.string.campus_checkpoint_confirmed)
                useSelfCheckIn -> getString(R.string.checkin_self_ready)
                requested -> getString(R.string.campus_checkpoint_waiting)
                else -> getString(R.string.campus_checkpoint_ready)
            }
            return
        }
        // The user has left the checkpoint, so the checkpoint is cleared and the staff request is
        // disabled until one is detected again.
        if (staffCheckpoint) {
            currentCheckpoint = null
            checkpointReady = false
            updateRequestButton()
            if (!selfieVerified) arrivalStatus.setText(R.string.campus_checkpoint_staff_checkin)
        }
        val location = result.getAsJsonObject("location")
        currentPlace = location.get("name").asString
        networkStatus.text = "Wi-Fi estimate: $currentPlace"
        // Without staff checkpoints, self check-in treats an EXIT- room as the checkpoint. For
        // example, roomId "EXIT-2" makes checkpointReady true, while "LAB-1" or a non-primitive
        // value gives null and false.
        if (useSelfCheckIn && !staffCheckpoint) {
            currentCheckpoint = location.get("roomId")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.startsWith("EXIT-") }
            checkpointReady = currentCheckpoint != null
            if (!selfieVerified) arrivalStatus.setText(if (checkpointReady) R.string.checkin_self_ready else R.string.campus_checkpoint_staff_checkin)
        }
    }

    /**
     * Any state report other than a location clears place and checkpoint. Until the next location,
     * distress shows "Location unavailable" and face check-in shows the Wi-Fi message.
     */
    override fun onLocationState(state: String, message: String) {
        currentPlace = null
        currentCheckpoint = null
        findViewById<Button>(R.id.checkinLocationPermissionButton).visibility =
            if (state == "permission_required") View.VISIBLE else View.GONE
        if (staffCheckpoint) {
            checkpointReady = false
            updateRequestButton()
        }
        networkStatus.text = message
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The label priority is self check-in (or a student still loading), then staff request, then
     * the assembly arrival label. Busy states and a verified selfie always disable the button.
     * Otherwise a non-student at a staff checkpoint needs checkpointReady, and everyone else stays
     * enabled.
     */
    private fun updateRequestButton() {
        detectButton.setText(
            when {
                useSelfCheckIn || (student && !campusLoaded) -> R.string.checkin_self
                staffCheckpoint -> R.string.campus_checkpoint_request
                else -> R.string.checkin_text_check_assembly_arrival
            }
        )
        detectButton.isEnabled = !sendingCheckIn && !captureInProgress && !selfieVerified &&
            (student || !staffCheckpoint || checkpointReady)
    }

    private fun requestFaceMessage(message: String) {
        findViewById<TextView>(R.id.requestFaceStatus).apply { text = message; visibility = View.VISIBLE }
    }

    private fun startFaceCheckIn() {
        val checkpoint = currentCheckpoint
        // Ignores taps while a check-in is being sent, a capture is running, or the selfie is
        // already verified.
        if (sendingCheckIn || captureInProgress || selfieVerified) return
        // The checks run in order, and the first failing one decides the message. For example,
        // with an unknown enrollment but no location permission, the permission prompt wins.
        when {
            !faceVerification -> requestFaceMessage(getString(R.string.checkin_face_unavailable))
            enrolledPhoto == false -> requestFaceMessage(getString(R.string.checkin_face_enroll))
            !hasLocationPermission() -> enableLocation()
            !checkpointReady || checkpoint == null -> requestFaceMessage(getString(R.string.checkin_self_wifi))
            else -> {
                // Set before launching the camera, so submitPhoto sends the checkpoint and
                // captureFailed shows its message under the request button.
                pendingFaceCheckpoint = checkpoint
                requestFaceMessage(getString(R.string.checkin_face_camera))
                beginCapture(null)
            }
        }
    }

    private fun enableLocation() {
        // After one request, if the system no longer offers a rationale, launching again would
        // likely return at once. The app's settings page is opened instead so the user can grant
        // access there.
        if (requestedPermission && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            return
        }
        requestedPermission = true
        locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    private fun checkArrival() {
        // Because && binds tighter than ||, only a staff checkpoint that is not ready blocks the
        // request, besides the busy flags.
        if (sendingCheckIn || captureInProgress || staffCheckpoint && !checkpointReady) return
        if (!hasLocationPermission()) { enableLocation(); return }
        // Outside staff-checkpoint mode, also asks the tracker for a fresh estimate while the
        // arrival request is sent.
        if (!staffCheckpoint) tracker.retry()
        sendingCheckIn = true
        detectButton.isEnabled = false
        arrivalStatus.text = if (staffCheckpoint) getString(R.string.campus_checkpoint_submitting) else "Checking your latest campus Wi-Fi estimate…"
        // The complete callback clears sendingCheckIn and refreshes the button before the result
        // handler runs. That is why the checkInRequested branch disables the button again.
        request(service.detectArrival(getToken(), DetectArrivalRequest(studentId)), {
            sendingCheckIn = false; updateRequestButton()
        }) { response, error ->
            if (response?.checkInRequested == true) {
                checkpointReady = false
                detectButton.isEnabled = false
                arrivalStatus.text = response.message
                tracker.retry()
                return@request
            }
            val person = response?.student
            if (response?.status == "success") {
                // With face verification on, the server message is shown and the identity card
                // appears for photo capture. Otherwise the user is told a marshal must confirm.
                arrivalStatus.text = if (faceVerification) response.message else
                    "Campus Wi-Fi places you at assembly. Ask a marshal to confirm your check-in."
                findViewById<TextView>(R.id.studentVerifiedText).text = person?.name ?: studentId
                identityCard.visibility = if (faceVerification) View.VISIBLE else View.GONE
            } else arrivalStatus.text =
                error ?: "Assembly arrival could not be confirmed. Check with a marshal."
        }
    }

    /**
     * Locks the input and verify button during the call. The complete callback re-enables them,
     * and the peer button is re-enabled only on success.
     */
    private fun verifyCompanion() {
        val id = peerInput.text.toString().trim()
        if (id.isBlank()) { peerInput.error = "Enter your companion’s campus ID."; return }
        verifiedPeer = null
        peerButton.isEnabled = false
        verifyPeerButton.isEnabled = false
        peerInput.isEnabled = false
        request(service.verifyCompanion(getToken(), DetectArrivalRequest(id)), {
            verifyPeerButton.isEnabled = true
            peerInput.isEnabled = true
        }) { response, error ->
            val person = response?.student
            if (response?.status == "success" && person != null) {
                verifiedPeer = person.id
                peerStatus.text = "Verified companion: ${person.name}"
                peerButton.isEnabled = true
            } else peerStatus.text = error ?: "Could not verify this campus ID."
        }
    }

    /**
     * captureInProgress disables the main button through updateRequestButton until
     * resetCaptureButtons runs after the camera or server result.
     */
    private fun beginCapture(peer: String?) {
        awaitingCamera = true; captureInProgress = true; pendingPeer = peer; faceButton.isEnabled = false
        peerButton.isEnabled = false
        updateRequestButton()
        camera.launch()
    }

    /**
     * Routes the message by which capture was pending. A checkpoint capture wins over a peer
     * capture, and anything else goes to the face status text.
     */
    private fun captureFailed(message: String) {
        when {
            pendingFaceCheckpoint != null -> requestFaceMessage(message)
            pendingPeer != null -> peerStatus.text = message
            else -> faceStatus.text = message
        }
        resetCaptureButtons()
    }

    /**
     * Clears all pending capture state. The face button returns unless the selfie is verified, and
     * the peer button only while a companion is verified.
     */
    private fun resetCaptureButtons() {
        pendingFaceCheckpoint = null; pendingPeer = null; awaitingCamera = false; captureInProgress = false
        updateRequestButton()
        faceButton.isEnabled = !selfieVerified
        peerButton.isEnabled = verifiedPeer != null
    }

    /**
     * Only awaitingCamera is cleared here. captureInProgress stays true until the server replies,
     * so the buttons stay disabled during the upload.
     */
    private fun submitPhoto(photo: String) {
        awaitingCamera = false
        val peer = pendingPeer
        val checkpoint = pendingFaceCheckpoint
        val requestStatus = if (checkpoint != null) {
            findViewById<TextView>(R.id.requestFaceStatus).also { it.visibility = View.VISIBLE }
        } else if (peer != null) peerStatus else faceStatus
        requestStatus.text = "Waiting for server confirmation…"
        // Without a peer this submits the user's own face. The checkpoint is null when the capture
        // came from the face button rather than from startFaceCheckIn.
        val call = if (peer == null) service.submitFaceCheckIn(
            getToken(),
            FaceCheckInRequest(studentId, photo, checkpoint)
        )
        else service.submitPeerCheckIn(getToken(), PeerCheckInRequest(peer, photo))
        request(call, {}) { response, error ->
            if (response?.status == "success") {
                requestStatus.text = response.message
                if (peer == null) selfieVerified = true
                else {
                    // Clearing the text also fires the TextWatcher, which nulls verifiedPeer and
                    // disables the peer button as well.
                    peerInput.text.clear()
                    verifiedPeer = null
                }
                if (checkpoint != null) {
                    arrivalStatus.text = response.message
                    checkpointReady = false
                    // A successful checkpoint capture retries the tracker so the next checkpoint
                    // result can report confirmed.
                    tracker.retry()
                }
            } else requestStatus.text =
                error ?: "Check-in could not be confirmed. See a marshal."
            resetCaptureButtons()
        }
    }

    private fun sendDistress() {
        AlertDialog.Builder(this).setTitle("Request assistance?")
            .setMessage("Send your available Wi-Fi location to the drill coordinator. Current estimate: ${currentPlace ?: "Location unavailable"}.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Send request") { _, _ ->
                distressButton.isEnabled = false
                // Sends the place or an empty string, an ISO-8601 timestamp from Instant.toString,
                // and the tracker's scan and connection data. The button is re-enabled when the
                // call completes.
                request(service.submitDistressAlert(getToken(), DistressRequest(
                    studentId, currentPlace.orEmpty(), Instant.now().toString(),
                    tracker.assistanceScans(), tracker.connectedWifi()
                )), { distressButton.isEnabled = true }) { response, error ->
                    val message = when {
                        response?.status == "success" -> response.message
                        error != null -> error
                        else -> "Request delivery could not be confirmed. Contact a marshal directly."
                    }
                    AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show()
                }
            }.show()
    }

    /**
     * Shared wrapper for every call. complete runs first on both outcomes, then result receives
     * the body (or null) and an optional error message.
     */
    private fun <T> request(call: Call<T>, complete: () -> Unit, result: (T?, String?) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // Replies that arrive after the activity is finishing or destroyed are dropped, so
                // no view is touched and neither callback runs.
                if (isFinishing || isDestroyed) return
                complete()
                // Reads a "message" field from a JSON error body. A missing body, non-JSON text or
                // a missing field all yield a null error.
                val error = runCatching {
                    response.errorBody()?.string()?.let {
                        JsonParser.parseString(it).asJsonObject.get("message")?.asString
                    }
                }.getOrNull()
                // On non-2xx responses the body is null, so callers receive (null, message) and
                // fall back to their own text when the message is null.
                result(response.body(), error)
            }
            override fun onFailure(call: Call<T>, error: Throwable) {
                if (isFinishing || isDestroyed) return
                complete()
                // Network failures always report the same fixed message with a null body.
                result(null, "Connection lost. Delivery could not be confirmed. Contact a marshal directly.")
            }
        })
    }
}
