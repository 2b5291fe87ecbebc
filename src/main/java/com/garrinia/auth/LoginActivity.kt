/*
 * The launcher screen: signs a user in with email and password. An empty field is refused before
 * anything is sent; a refusal shows the server's message. On success the session token, user id,
 * role and session campus id are stored in "garrinia_prefs" and the dashboard opens with the
 * user's name, role and e-mail. The connection button lets the user pick the server first.
 */
package com.garrinia.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Signs a user in. The button handler checks both fields, sends one login call asynchronously, and
 * on a complete reply saves the session to shared preferences. It then opens the dashboard and
 * closes itself. The button stays disabled while a request is in flight, so a second tap cannot
 * send a duplicate login, and both callbacks enable it again. The callbacks return early once the
 * activity is finishing or destroyed, so they never touch the views of a dead screen.
 */
class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val email = findViewById<EditText>(R.id.emailInput)
        val password = findViewById<EditText>(R.id.passwordInput)
        val errorText = findViewById<TextView>(R.id.errorText)
        val loginButton = findViewById<Button>(R.id.loginButton)
        val showError = { message: String -> errorText.text = message; errorText.visibility = View.VISIBLE }
        findViewById<Button>(R.id.connectionButton).setOnClickListener { startActivity(Intent(this, ConnectionActivity::class.java)) }
        loginButton.setOnClickListener {
            // The email is trimmed but the password is not, so any spaces typed in a password are
            // sent as part of it.
            val address = email.text.toString().trim()
            val secret = password.text.toString()
            if (address.isEmpty() || secret.isEmpty()) { showError("Enter your email and password."); return@setOnClickListener }
            loginButton.isEnabled = false
            ApiClient.getService(this).login(LoginRequest(address, secret)).enqueue(object : Callback<AuthResponse> {
                override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                    if (isFinishing || isDestroyed) return
                    loginButton.isEnabled = true
                    val body = response.body()
                    val user = body?.user
                    val token = body?.session?.token
                    // A 2xx status alone is not enough, because nothing could be stored without
                    // both a user and a token. A reply missing either also shows what campusError
                    // makes of the response, given the generic sign-in message.
                    if (!response.isSuccessful || user == null || token == null) {
                        showError(response.campusError(getString(R.string.login_text_unable_to_sign_in)))
                        return
                    }
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // the dashboard opened next already sees these values. A null campusId removes
                    // any stored session campus id instead of keeping an old one.
                    getSharedPreferences("garrinia_prefs", MODE_PRIVATE).edit()
                        .putString("auth_token", token)
                        .putString("user_id", user.id)
                        .putString("user_role", user.role)
                        .putString("session_campus_id", body.campusId)
                        .apply()
                    startActivity(
                        Intent(this@LoginActivity, DashboardActivity::class.java)
                            .putExtra("USER_NAME", user.name)
                            .putExtra("USER_ROLE", user.role)
                            .putExtra("USER_EMAIL", user.email),
                    )
                    // Finishing the sign-in screen means Back from the dashboard does not return
                    // to it.
                    finish()
                }

                override fun onFailure(call: Call<AuthResponse>, error: Throwable) {
                    if (isFinishing || isDestroyed) return
                    loginButton.isEnabled = true
                    showError("Cannot reach the campus server. Check the address and your connection.")
                }
            })
        }
    }
}
