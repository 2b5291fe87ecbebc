/*
 * Runs a teacher's checkpoint screen. It polls the server every five seconds for checkpoint
 * points, the active drill and student states, and rebuilds the student rows only when that
 * snapshot changes. Each poll sends the chosen point and an optional student ID filter, and both
 * survive activity recreation. Verify and mark-safe actions and class list uploads share the busy
 * flag, so one change runs at a time, and each finished change forces a fresh read. Polling runs
 * only between onResume and onPause.
 */
package com.garrinia.auth

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TeacherCheckpointActivity : CampusSessionActivity() {
    private lateinit var pointPicker: Spinner
    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())
    private var points: List<CheckpointPoint> = emptyList()
    /**
     * Point id sent with each poll; empty means no point is chosen, which matches spinner position
     * 0, the placeholder entry.
     */
    private var selected = ""
    private var studentQuery = ""
    private var active = false
    private var busy = false
    /**
     * The poll in flight. refresh skips while it is set, and callbacks drop any response whose
     * call no longer matches it, so a cancelled or replaced read cannot overwrite the screen.
     */
    private var read: Call<TeacherCheckpoint>? = null
    /**
     * Last rendered snapshot; render skips rebuilding rows when the new one compares equal.
     * Clearing it forces a rebuild.
     */
    private var last: TeacherCheckpoint? = null
    /**
     * Reschedules itself after every refresh; a tick that finds a read still pending does nothing.
     */
    private val poll = object : Runnable { override fun run() { refresh(); handler.postDelayed(this, 5000L) } }
    /**
     * busy is set before the file is read, so the upload button and a second pick are ignored
     * until the upload call ends or the file is rejected.
     */
    private val picker: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || busy) return@registerForActivityResult; busy = true
        Thread {
            val ids = runCatching {
                // Class list files are capped at 100,000 characters.
                val text = requireNotNull(contentResolver.openInputStream(uri)).bufferedReader().use { reader ->
                    val builder = StringBuilder(); val buffer = CharArray(4096)
                    while (true) {
                        val count = reader.read(buffer); if (count < 0) break
                        // A file past the cap fails instead of being truncated: 99,000 characters
                        // followed by a 4,096 read gives 103,096 and throws, and runCatching turns
                        // that into null.
                        require(builder.length + count <= 100_000)
                        builder.append(buffer, 0, count)
                    }
                    builder.toString()
                }
                // A leading byte-order mark is dropped, and each line keeps only text before its
                // first comma or tab, unquoted, so "\"12-3456-789\",Ana" yields 12-3456-789.
                text.trimStart('\uFEFF').lineSequence()
                    .map { it.split(',', '\t', limit = 2)[0].trim().trim('"', '\'') }
                    .filter { it.isNotEmpty() }.toMutableList().also {
                        // A header such as "Student ID" or "id" is dropped only when it is the
                        // first non-empty line. Duplicates are removed afterwards, and the whole
                        // file is rejected unless 1 to 250 IDs remain, all matching ID_PATTERN.
                        if (it.firstOrNull()?.matches(Regex("(?:student[ _-]?id|campus[ _-]?id|id)", RegexOption.IGNORE_CASE)) == true) it.removeAt(0)
                    }.distinct().also { require(it.size in 1..250 && it.all(ID_PATTERN::matches)) }
            }.getOrNull()
            // On rejection busy is cleared here; on success it stays set until the upload call
            // finishes.
            runOnUiThread { if (isDestroyed || isFinishing) return@runOnUiThread; if (ids == null) { busy = false; status.setText(R.string.checkpoint_invalid_file) } else upload(ids) }
        }.start()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_teacher_checkpoint)
        pointPicker = findViewById(R.id.checkpointPicker); status = findViewById(R.id.checkpointStatus)
        selected = savedInstanceState?.getString("point") ?: ""; studentQuery = savedInstanceState?.getString("student") ?: ""
        findViewById<EditText>(R.id.checkpointStudentId).setText(studentQuery)
        findViewById<Button>(R.id.checkpointBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.checkpointUpload).setOnClickListener { if (!busy) picker.launch(arrayOf("text/*", "application/csv", "application/vnd.ms-excel")) }
        findViewById<Button>(R.id.checkpointFind).setOnClickListener {
            val query = findViewById<EditText>(R.id.checkpointStudentId).text.toString().trim()
            // An empty query is accepted and clears the filter; a malformed one only shows an
            // error and sends nothing.
            if (query.isNotEmpty() && !query.matches(ID_PATTERN)) { findViewById<EditText>(R.id.checkpointStudentId).error = getString(R.string.checkpoint_bad_id); return@setOnClickListener }
            studentQuery = query; refreshNow()
        }
        pointPicker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the placeholder, so position - 1 gives null and an empty id. The
                // setSelection in render lands here too, but it picks the id already held, so no
                // extra read starts.
                val next = points.getOrNull(position - 1)?.id.orEmpty(); if (next != selected) { selected = next; last = null; refreshNow() }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }
    override fun onSaveInstanceState(outState: Bundle) { outState.putString("point", selected); outState.putString("student", studentQuery); super.onSaveInstanceState(outState) }
    override fun onResume() { super.onResume(); active = true; handler.post(poll) }
    /**
     * Cancelling and clearing read makes the cancelled call's onFailure fail the identity check,
     * so no error text appears.
     */
    override fun onPause() { active = false; handler.removeCallbacks(poll); read?.cancel(); read = null; super.onPause() }
    private fun token() = getSharedPreferences("garrinia_prefs", MODE_PRIVATE).getString("auth_token", null)
    /**
     * Cancels any pending read first, otherwise refresh would return early and the new point or
     * query would wait for a later poll.
     */
    private fun refreshNow() { read?.cancel(); read = null; refresh() }
    private fun refresh() {
        if (!active || read != null) return
        val token = token() ?: return
        val call = ApiClient.getService(this).checkpoint("Bearer $token", selected, studentQuery); read = call
        call.enqueue(object : Callback<TeacherCheckpoint> {
            override fun onResponse(call: Call<TeacherCheckpoint>, response: Response<TeacherCheckpoint>) {
                if (read !== call) return; read = null; val body = response.body()
                if (response.isSuccessful && body != null) render(body) else status.text = response.campusError(getString(R.string.checkpoint_unavailable))
            }
            override fun onFailure(call: Call<TeacherCheckpoint>, failure: Throwable) { if (read === call) { read = null; status.setText(R.string.checkpoint_unavailable) } }
        })
    }
    private fun render(data: TeacherCheckpoint) {
        // The adapter is rebuilt only on first render or when the point list changes, so polling
        // does not reset the spinner. A selected point that vanished is cleared: index -1 plus 1
        // selects the placeholder; a point at index 2 selects position 3.
        if (pointPicker.adapter == null || points != data.points) {
            points = data.points; val index = points.indexOfFirst { it.id == selected }; if (index == -1) selected = ""
            pointPicker.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                listOf(getString(R.string.checkpoint_select)) + points.map { it.name })
            pointPicker.setSelection(index + 1)
        }
        val drill = data.activeDrill
        findViewById<TextView>(R.id.checkpointDrill).text = drill?.name ?: getString(R.string.checkpoint_no_drill)
        // Find needs both an active drill and a chosen point.
        findViewById<Button>(R.id.checkpointFind).isEnabled = drill != null && selected.isNotEmpty()
        // The drill text and Find button update on every poll; only the rows are skipped when the
        // snapshot is unchanged.
        if (last == data) return; last = data
        val selectedPoint = points.firstOrNull { it.id == selected }
        val rows = findViewById<LinearLayout>(R.id.checkpointRows); rows.removeAllViews()
        // Two sections, own class first, each under its title.
        listOf(true to R.string.checkpoint_my_class, false to R.string.checkpoint_others).forEach { (inClass, title) ->
            rows.addView(TextView(this).apply { setText(title); textSize = 18f })
            data.students.filter { it.inClass == inClass }.forEach { student ->
                rows.addView(TextView(this).apply {
                    // Safe outranks a reported point, which outranks verification; anything else
                    // is pending.
                    val state = when {
                        student.safeAt != null -> getString(R.string.checkpoint_safe)
                        student.reportedPoint != null -> getString(R.string.peers_pending_marshal, student.reportedPoint)
                        student.verifiedAt != null -> getString(R.string.checkpoint_verified, student.checkpointName.orEmpty(), student.verifiedBy.orEmpty())
                        else -> getString(R.string.checkpoint_pending)
                    }
                    // The checkpoint name gets its own line only for students marked safe.
                    text = "${student.name} · ${student.id}\n$state${if (student.safeAt != null)
                        student.checkpointName?.let { "\n$it" }.orEmpty() else ""}"
                    textSize = 15f
                    setPadding(0, 10, 0, 6)
                }); if (drill != null && student.safeAt == null && student.reportedPoint == null) {
                    // Buttons appear only during a drill for students neither safe nor reported.
                    // Verified students in the teacher's own class get mark-safe; unverified
                    // students in either section get verify once a point is chosen. Verified
                    // students outside the class get no button.
                    when {
                        student.inClass && student.verifiedAt != null -> rows.addView(Button(this).apply {
                            setText(R.string.checkpoint_mark_safe); isAllCaps = false
                            setOnClickListener { action("safe", student.id) }
                        })
                        student.verifiedAt == null && selectedPoint != null -> rows.addView(Button(this).apply {
                            setText(R.string.checkpoint_verify); isAllCaps = false
                            setOnClickListener { AlertDialog.Builder(this@TeacherCheckpointActivity)
                                .setMessage(getString(R.string.checkpoint_confirm, student.name, selectedPoint.name))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.checkpoint_verify) { _, _ -> action("verify", student.id) }.show() }
                        })
                    }
                }
            }
        }
        // Shown only when a query is set, a drill is active and no returned student has that exact
        // id.
        if (studentQuery.isNotEmpty() && drill != null && data.students.none { it.id == studentQuery }) status.setText(R.string.checkpoint_not_found)
    }
    private fun action(kind: String, student: String) {
        // Needs a rendered snapshot with a drill, whose id is sent alongside the selected point.
        if (busy || last?.activeDrill == null) return
        val token = token() ?: return; busy = true
        runChange(ApiClient.getService(this).checkpointAction("Bearer $token", kind,
            CheckpointAction(student, selected, last!!.activeDrill!!.id.toLong()))) { it.message ?: getString(R.string.checkpoint_saved) }
    }
    private fun upload(ids: List<String>) {
        // Without a token the upload stops here, so busy must be released.
        val token = token() ?: run { busy = false; return }
        runChange(ApiClient.getService(this).uploadClassList("Bearer $token", ClassListUpload(ids))) {
            getString(R.string.checkpoint_uploaded, it.studentIds.size)
        }
    }
    /**
     * Clears busy on every outcome. A response shows the success text or the server's error, then
     * forces a fresh read; a network failure only shows the error.
     */
    private fun <T> runChange(call: Call<T>, completed: (T) -> String) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                busy = false; if (isDestroyed || isFinishing) return; val body = response.body()
                status.text = if (response.isSuccessful && body != null) completed(body) else response.campusError(getString(R.string.checkpoint_unavailable))
                refreshNow()
            }
            override fun onFailure(call: Call<T>, error: Throwable) { busy = false
                if (!isDestroyed && !isFinishing) status.setText(R.string.checkpoint_unavailable) }
        })
    }
    /**
     * matches requires the whole string to fit, such as 12-3456-789.
     */
    companion object { private val ID_PATTERN = Regex("\\d{2}-\\d{4}-\\d{3}") }
}
