/*
 * Lets a signed-in user report a fellow student as present at an evacuation point during the
 * active drill, backed by a photo. While resumed, the activity polls the peer roster every five
 * seconds and rebuilds the point picker and student rows from each new response. A student's
 * report button checks the typed campus ID, asks for confirmation, stores the target in pending
 * and opens the camera. The captured photo returns through send, which posts the report and polls
 * again at once. The read, sending and pending fields keep polls, submissions and captures from
 * overlapping.
 */
package com.garrinia.auth

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PeerReportActivity : CampusSessionActivity() {
    /**
     * Target of a report, held from confirmation until the photo arrives; kept as plain fields so
     * it fits in the saved-state Bundle.
     */
    private data class Report(val studentId: String, val pointId: String, val drillId: Long)

    private val handler = Handler(Looper.getMainLooper())
    private val refresh = Runnable { readPeers() }
    private val token get() = getSharedPreferences("garrinia_prefs", MODE_PRIVATE).getString("auth_token", null)
    private val status get() = findViewById<TextView>(R.id.peersStatus)
    private val picker get() = findViewById<Spinner>(R.id.peersPicker)
    private val campusId get() = findViewById<EditText>(R.id.peersCampusId)
    private var read: Call<PeerRoster>? = null; private var sending = false; private var roster: PeerRoster? = null
    private var pending: Report? = null
    /**
     * send is the photo callback; the failure callback drops the pending report so a new one can
     * be confirmed.
     */
    private val camera = FaceCamera(this, "peer-check-in", ::send, { message -> pending = null; Toast.makeText(this, message, Toast.LENGTH_LONG).show() })
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_peer_report)
        // Restores a report whose camera capture was still under way when the activity was
        // recreated; a missing student or point means none was pending.
        savedInstanceState?.let { saved -> val student = saved.getString("reportStudent"); val point = saved.getString("reportPoint"); if (student != null && point != null) pending = Report(student, point, saved.getLong("reportDrill")) }
        findViewById<Button>(R.id.peersBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.peersSelfCheckin).setOnClickListener { startActivity(Intent(this, CheckInActivity::class.java)) }
    }
    override fun onSaveInstanceState(outState: Bundle) { pending?.let { outState.putString("reportStudent", it.studentId); outState.putString("reportPoint", it.pointId); outState.putLong("reportDrill", it.drillId) }; super.onSaveInstanceState(outState) }
    override fun onResume() { super.onResume(); readPeers() }
    /**
     * Nulling read makes any late callback of the cancelled call fail its identity check, so
     * nothing is rescheduled while paused.
     */
    override fun onPause() { read?.cancel(); read = null; handler.removeCallbacks(refresh); super.onPause() }
    /**
     * No token means no polling; a non-null read means a poll is already in flight.
     */
    private fun readPeers() { val auth = token ?: return; if (read != null) return
        read = ApiClient.getService(this).peers("Bearer $auth")
        // Callbacks from a stale call are ignored. Rows are rebuilt only when the roster differs
        // by data-class equality, and the status prefers the unavailable-camera message over the
        // empty-list one.
        read?.enqueue(object : Callback<PeerRoster> { override fun onResponse(call: Call<PeerRoster>, response: Response<PeerRoster>) { if (read != call) return; response.body()?.takeIf { response.isSuccessful }?.let { if (roster != it) showRoster(it); status.text = if (!it.photoVerificationAvailable) getString(R.string.checkin_face_unavailable) else if (it.students.isEmpty()) getString(R.string.peers_empty) else "" } ?: clearRoster(response.campusError(getString(R.string.peers_unavailable))); schedule(call) }
            override fun onFailure(call: Call<PeerRoster>, error: Throwable) { if (read != call) return; clearRoster(getString(R.string.peers_unavailable)); schedule(call) } }) }
    /**
     * Clearing read before posting lets the next readPeers start; polling repeats every 5000 ms.
     */
    private fun schedule(call: Call<PeerRoster>) { if (read != call) return; read = null; handler.postDelayed(refresh, 5000) }
    private fun clearRoster(message: String) { roster = null; picker.isEnabled = false; campusId.isEnabled = false; findViewById<LinearLayout>(R.id.peersRows).removeAllViews(); status.text = message }
    private fun showRoster(data: PeerRoster) { val drill = data.activeDrill; val old = roster; roster = data; findViewById<TextView>(R.id.peersDrill).text = drill?.name ?: getString(R.string.checkpoint_no_drill); val points = if (drill == null) emptyList() else data.points
        // Item 0 is the prompt, so the point index is the position minus one. Example: old
        // position 3 picked point index 2; if that point now sits at index 0, the selection
        // becomes 1. A vanished point gives -1 + 1 = 0, the prompt.
        if (old?.activeDrill?.id != drill?.id || old?.points != data.points || picker.adapter == null) { val selected = if (old?.activeDrill?.id == drill?.id) old?.points?.getOrNull(picker.selectedItemPosition - 1)?.id else null; picker.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listOf(getString(R.string.peers_select)) + points.map { it.name }).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }; picker.setSelection((points.indexOfFirst { it.id == selected } + 1).coerceAtLeast(0)) }
        val reportable = data.photoVerificationAvailable && points.isNotEmpty(); picker.isEnabled = reportable; campusId.isEnabled = reportable
        // The report button appears only for unverified, unreported students while a drill is
        // active and reporting is possible; with the prompt selected, it just toasts.
        val rows = findViewById<LinearLayout>(R.id.peersRows); rows.removeAllViews(); data.students.forEach { student -> val pointName = student.reportedPoint; rows.addView(TextView(this).apply { text = listOf(student.name, student.sections.joinToString(", "), student.status, pointName?.let { getString(if (student.status == "Verified safe") R.string.peers_reported_point else R.string.peers_pending_marshal, it) }).filterNotNull().joinToString("\n"); textSize = 16f; setPadding(0, dp(12), 0, dp(4)) }); if (drill != null && reportable && student.status != "Verified safe" && student.reportedPoint == null) rows.addView(Button(this).apply { text = getString(R.string.peers_report); isAllCaps = false; setOnClickListener { val point = points.getOrNull(picker.selectedItemPosition - 1) ?: return@setOnClickListener Toast.makeText(this@PeerReportActivity, R.string.peers_select, Toast.LENGTH_SHORT).show(); confirm(student, point, drill) } }) } }
    /**
     * The trimmed typed ID must equal the peer's id exactly. pending is set only on confirm and
     * blocks further reports until send or the camera failure clears it.
     */
    private fun confirm(peer: PeerStudent, point: CheckpointPoint, drill: ActiveDrillDetails) { if (sending || pending != null) return; val confirmedId = campusId.text.toString().trim(); if (confirmedId != peer.id) { campusId.error = getString(R.string.peers_id_mismatch); campusId.requestFocus(); return }; AlertDialog.Builder(this).setMessage(getString(R.string.peers_confirm, peer.name, point.name)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.peers_camera) { _, _ -> pending = Report(confirmedId, point.id, drill.id.toLong()); camera.launch() }.show() }
    /**
     * pending is consumed before any check, so a missing token or a send already under way
     * discards this photo's report.
     */
    fun send(photo: String) { val report = pending ?: return; pending = null; val auth = token ?: return; if (sending) return; sending = true; status.text = getString(R.string.peers_submitting)
        // Cancels the scheduled refresh and, while resumed, polls at once, unless a poll is already
        // in flight, in which case that poll reschedules itself. When paused, onResume polls.
        ApiClient.getService(this).reportPeer("Bearer $auth", PeerPhotoReport(report.studentId, report.pointId, report.drillId, photo, true)).enqueue(object : Callback<AuthResponse> { override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) { sending = false; if (isFinishing || isDestroyed) return; val message = if (response.isSuccessful) response.body()?.message ?: getString(R.string.peers_sent) else response.campusError(getString(R.string.peers_unavailable)); if (response.isSuccessful) campusId.text.clear(); Toast.makeText(this@PeerReportActivity, message, Toast.LENGTH_LONG).show(); handler.removeCallbacks(refresh); if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) readPeers() }
            // A network failure only toasts; the typed ID stays and the existing polling carries
            // on.
            override fun onFailure(call: Call<AuthResponse>, error: Throwable) { sending = false; if (!isFinishing && !isDestroyed) Toast.makeText(this@PeerReportActivity, R.string.peers_unavailable, Toast.LENGTH_LONG).show() } }) }
    /**
     * Converts dp to pixels, truncating; 12 dp at density 2.0 gives 24.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
