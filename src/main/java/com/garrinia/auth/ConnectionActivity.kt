/*
 * Lets the user type, test and save the backend server address, and read the BSSID of the joined
 * Wi-Fi router so it can be copied. Test and save both run the typed text through
 * ServerAddress.normalize; if it throws, the message is shown on the input field. Only the latest
 * test request is kept in testCall, and callbacks from older or cancelled calls are ignored.
 * Saving a different address, or switching to automatic campus lookup, clears the session. After
 * either, returnToSignIn resets ApiClient and restarts LoginActivity in a new task.
 */
package com.garrinia.auth

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConnectionActivity : AppCompatActivity() {
    /**
     * Holds the most recent test request. Callbacks compare against it so that stale responses are
     * dropped.
     */
    private var testCall: Call<CampusAuth>? = null
    /**
     * This is registered as a field initializer so it exists before the activity starts. Whatever
     * the user grants, the router line is refreshed, and it shows the permission hint if access is
     * still denied.
     */
    private val routerPermission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            showConnectedRouter()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection)

        val urlInput = findViewById<EditText>(R.id.serverUrlInput)
        val status = findViewById<TextView>(R.id.connectionStatus)
        urlInput.setText(ApiClient.connectionUrl(this))
        // When campusDirectory returns non-null, the status shows the automatic-connection text
        // instead of staying blank.
        if (ApiClient.campusDirectory(this) != null) {
            status.setText(R.string.connection_automatic_enabled)
        }

        findViewById<Button>(R.id.settingsBackButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.readRouterButton).setOnClickListener {
            if (ConnectedWifi.hasPermission(this)) {
                showConnectedRouter()
            } else {
                routerPermission.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        }
        findViewById<Button>(R.id.copyRouterButton).setOnClickListener {
            // The router is read again rather than reusing the displayed text, so nothing is
            // copied if Wi-Fi dropped in the meantime.
            val scan = showConnectedRouter() ?: return@setOnClickListener
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Router BSSID", scan.macAddress))
            findViewById<TextView>(R.id.routerStatus).text =
                getString(R.string.connection_router_copied, scan.macAddress)
        }
        val emulatorButton = findViewById<Button>(R.id.emulatorAddressButton)
        emulatorButton.isVisible = false
        emulatorButton.setOnClickListener { urlInput.setText("http://10.0.2.2:5000/") }

        findViewById<Button>(R.id.testConnectionButton).setOnClickListener {
            val server = try {
                ServerAddress.normalize(urlInput.text.toString())
            } catch (error: IllegalArgumentException) {
                urlInput.error = error.message
                return@setOnClickListener
            }

            // Cancelling the previous test makes its onFailure run with isCanceled true, and that
            // run returns early.
            testCall?.cancel()
            status.text = "Testing $server …"
            val call = ApiClient.create(server).getCampusAuth()
            call.enqueue(object : Callback<CampusAuth> {
                override fun onResponse(
                    call: Call<CampusAuth>,
                    response: Response<CampusAuth>,
                ) {
                    // Results are ignored once the screen is destroyed, or when this call has been
                    // replaced by a newer test.
                    if (isDestroyed || call != testCall) return
                    val body = response.body()
                    // Success needs a 2xx response and a non-blank campus name. For example, a 200
                    // reply with an empty name still shows the failure text.
                    status.text = if (response.isSuccessful &&
                        !body?.name.isNullOrBlank()
                    ) "Connected to ${body?.name} at $server"
                    else "This address did not return an GarriNia campus."
                }

                override fun onFailure(call: Call<CampusAuth>, t: Throwable) {
                    if (isDestroyed || call != testCall || call.isCanceled) return
                    status.text = "Cannot reach $server. Check the address, Wi-Fi, and backend service."
                }
            })
            // testCall is assigned right after enqueue on the main thread. Retrofit on Android
            // posts callbacks to that same thread, so the comparison above sees this call.
            testCall = call
        }

        findViewById<Button>(R.id.saveConnectionButton).setOnClickListener {
            val server = try {
                ServerAddress.normalize(urlInput.text.toString())
            } catch (error: IllegalArgumentException) {
                urlInput.error = error.message
                return@setOnClickListener
            }

            // Only a changed address drops the stored session. Saving the same URL again keeps the
            // current session.
            if (server != ApiClient.connectionUrl(this)) ApiClient.clearSession(this)
            getSharedPreferences("garrinia_prefs", MODE_PRIVATE)
                .edit()
                .putString("server_url", server)
                .apply()
            returnToSignIn()
        }

        findViewById<Button>(R.id.automaticCampusButton).apply {
            isVisible = ApiClient.campusDirectory(this@ConnectionActivity) == null
            setOnClickListener {
                // This always clears the session, unlike save, because the stored server_url is
                // removed completely rather than replaced.
                ApiClient.clearSession(this@ConnectionActivity)
                getSharedPreferences("garrinia_prefs", MODE_PRIVATE)
                    .edit()
                    .remove("server_url")
                    .apply()
                returnToSignIn()
            }
        }
    }

    /**
     * Toggles the copy button and shows either the BSSID or a hint. The "unavailable" text appears
     * when permission is held but read returned null; otherwise the permission text appears.
     */
    private fun showConnectedRouter(): WifiScan? {
        val scan = ConnectedWifi.read(this)
        findViewById<Button>(R.id.copyRouterButton).isVisible = scan != null
        findViewById<TextView>(R.id.routerStatus).text = scan?.macAddress ?: getString(
            if (ConnectedWifi.hasPermission(this)) R.string.connection_router_unavailable
            else R.string.connection_router_permission,
        )
        return scan
    }

    private fun returnToSignIn() {
        // ApiClient.reset runs before LoginActivity starts. CLEAR_TASK together with NEW_TASK
        // removes this screen and every earlier one from the back stack.
        ApiClient.reset()
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    override fun onDestroy() {
        // Stops a pending test. Its callbacks also check isDestroyed in case one has already been
        // posted.
        testCall?.cancel()
        super.onDestroy()
    }
}
