/*
 * Base activity that keeps the stored session checked while the screen is visible. On resume it
 * validates the saved token with the server and repeats the check every 15 seconds. A missing
 * token, or one the server rejects with 401 or 403, sends the user back to login. It also offers a
 * password-change dialog: the changingPassword flag pauses the checks during that request, and on
 * success the replacement token is stored. The sessionCheck field holds the one validation call in
 * flight, so results from cancelled or replaced calls are ignored.
 */
package com.garrinia.auth

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class CampusSessionActivity : AppCompatActivity() {
    private val sessionHandler = Handler(Looper.getMainLooper())
    /**
     * Only the latest validation call. Callbacks compare themselves against it to drop stale or
     * cancelled results.
     */
    private var sessionCheck: Call<AuthResponse>? = null
    private val validateSession = Runnable { validate() }
    /**
     * True while a password change request is in flight. validate does nothing then, so no session
     * check runs until that request finishes.
     */
    private var changingPassword = false

    override fun onResume() {
        super.onResume()
        if (!isFinishing) validate()
    }

    /**
     * Cancelling the call and removing the pending runnable stops the polling loop while the
     * activity is not visible. onResume starts it again.
     */
    override fun onPause() {
        sessionCheck?.cancel()
        sessionCheck = null
        sessionHandler.removeCallbacks(validateSession)
        super.onPause()
    }

    private fun validate() {
        if (changingPassword) return

        val prefs = getSharedPreferences("garrinia_prefs", MODE_PRIVATE)
        // A blank token counts as absent, so the user is sent to login.
        val token = prefs.getString("auth_token", null)?.takeIf(String::isNotBlank)
        if (token == null) {
            returnToLogin()
            return
        }

        sessionCheck = ApiClient.getService(this).validateToken("Bearer $token").also {
            it.enqueue(object : Callback<AuthResponse> {
                override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                    // Ignores a callback whose call was cancelled or replaced, since onPause and
                    // each new check clear or reassign sessionCheck.
                    if (sessionCheck !== call || isFinishing) return
                    sessionCheck = null
                    // The session is cleared only when the server rejects the token and storage
                    // still holds the token that was checked. If a password change saved a new
                    // token meanwhile, the old rejection is ignored and polling continues.
                    if (response.code() in listOf(401, 403) && prefs.getString("auth_token", null) == token) {
                        ApiClient.clearSession(this@CampusSessionActivity)
                        Toast.makeText(this@CampusSessionActivity, "Campus access ended. Sign in again.", Toast.LENGTH_LONG).show()
                        returnToLogin()
                    } else {
                        // Any other response, including other error codes, just schedules the next
                        // check 15 seconds later.
                        sessionHandler.postDelayed(validateSession, 15_000)
                    }
                }

                override fun onFailure(call: Call<AuthResponse>, error: Throwable) {
                    if (sessionCheck !== call || isFinishing) return
                    sessionCheck = null
                    // A network failure never signs the user out; checking resumes in 15 seconds.
                    sessionHandler.postDelayed(validateSession, 15_000)
                }
            })
        }
    }

    protected fun showChangePassword() {
        val prefs = getSharedPreferences("garrinia_prefs", MODE_PRIVATE)
        // Without a stored token no dialog is shown.
        val token = prefs.getString("auth_token", null) ?: return
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24 dp to pixels; the top gets half of that. For example, density 2.0 gives
            // 48 px sides and 24 px top.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
        }
        val current = passwordField(R.string.password_current, form)
        val updated = passwordField(R.string.password_new, form)
        val confirmation = passwordField(R.string.password_confirm, form)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.password_change)
            .setView(form)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.password_change, null)
            .create()
        // The positive button's listener is attached after show, so a click no longer dismisses
        // the dialog automatically. Validation errors then leave the form open.
        dialog.setOnShowListener {
            val update = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            update.setOnClickListener {
                val currentPassword = current.text.toString()
                val nextPassword = updated.text.toString()
                if (currentPassword.isEmpty()) {
                    current.error = getString(R.string.password_current)
                    return@setOnClickListener
                }
                // Checks the trimmed length for the minimum and the raw length for the maximum.
                // For example, 12 characters that include a leading and a trailing space trim to
                // 10 and are rejected.
                if (nextPassword.trim().length < 12 || nextPassword.length > 128) {
                    updated.error = getString(R.string.password_length)
                    return@setOnClickListener
                }
                if (nextPassword != confirmation.text.toString()) {
                    confirmation.error = getString(R.string.password_mismatch)
                    return@setOnClickListener
                }

                // Stops polling for the duration of the request; both callbacks restart it through
                // validate, or onResume does if the screen was paused meanwhile.
                changingPassword = true
                sessionCheck?.cancel()
                sessionCheck = null
                sessionHandler.removeCallbacks(validateSession)
                // Disabling both buttons and cancelling keeps a single request running and keeps
                // the form available for showing its outcome.
                update.isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                dialog.setCancelable(false)
                ApiClient.getService(this).changePassword(
                    "Bearer $token",
                    CampusPasswordChange(currentPassword, nextPassword)
                ).enqueue(object : Callback<AuthResponse> {
                    override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                        // The new token comes from the body's session. A success without it takes
                        // the failure path.
                        val replacement = response.body()?.session?.token
                        changingPassword = false
                        // The replacement is saved only if storage still holds the token the
                        // request used, for example not cleared by a sign-out in the meantime.
                        if (response.isSuccessful && replacement != null && prefs.getString("auth_token", null) == token) {
                            prefs.edit().putString("auth_token", replacement).apply()
                            dialog.dismiss()
                            Toast.makeText(this@CampusSessionActivity, R.string.password_changed, Toast.LENGTH_LONG).show()
                        } else {
                            showFailure(response.campusError(getString(R.string.password_failed)))
                        }
                        // Restarts the session loop that was paused, unless the activity is going
                        // away or is paused, in which case onResume restarts it.
                        if (!isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) validate()
                    }

                    override fun onFailure(call: Call<AuthResponse>, error: Throwable) {
                        changingPassword = false
                        showFailure(getString(R.string.password_failed))
                        if (!isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) validate()
                    }

                    private fun showFailure(message: String) {
                        // Once the dialog is gone there is nothing to update.
                        if (!dialog.isShowing) return
                        // The message appears on the current-password field, and both buttons and
                        // cancelling are re-enabled for another try.
                        current.error = message
                        update.isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                        dialog.setCancelable(true)
                    }
                })
            }
        }
        dialog.show()
    }

    /**
     * Creates a masked text field, appends it to the form in call order and returns it.
     */
    private fun passwordField(labelId: Int, form: LinearLayout) = EditText(this).apply {
        setHint(labelId)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        form.addView(this)
    }

    protected fun returnToLogin() {
        // Clearing the task leaves the login screen as the only one, so Back cannot return here.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}

// Supplies the error-message helper the password dialog uses for rejected responses.
// Reads the "message" field of a JSON error body, or returns the fallback if that fails.
fun Response<*>.campusError(fallback: String) = runCatching {
    // A null body, non-object JSON or a missing message throws here, so the fallback is returned.
    JsonParser.parseString(errorBody()?.string())
        .asJsonObject.get("message").asString
}.getOrElse { fallback }
