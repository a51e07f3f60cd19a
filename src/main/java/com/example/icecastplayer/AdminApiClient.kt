/*
 * Sends JSON POST requests to one fixed HTTPS admin endpoint to log in, change a password and log
 * out, and turns each HTTP outcome into a sealed result the caller can branch on. Each public call
 * checks isConfigured first and then goes through postJson, which adds a bearer token when given
 * one and parses the reply into an ApiResponse. The token returned by login is what changePassword
 * and logout expect. Any exception during a request makes postJson return null.
 */
package com.example.icecastplayer

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AdminApiClient {
    fun isConfigured(): Boolean {
        val url = "https://admin.station.example/radioapp/station_api/admin.php".trim()
        // Reject the template placeholder host and any non-HTTPS endpoint.
        return url.startsWith("https://", ignoreCase = true) &&
            !url.contains("yourdomain.com", ignoreCase = true)
    }

    fun login(username: String, password: String): LoginResult {
        if (!isConfigured()) return LoginResult.NotConfigured
        val request = JSONObject()
            .put("action", "login")
            .put("username", username)
            .put("password", password)
        // Null means the request threw before a response was built, such as an unreachable host or
        // a timeout.
        val response = postJson(request, token = null) ?: return LoginResult.Failed("Could not reach the admin server.")
        if (response.statusCode !in 200..299) {
            // The server's message wins, and a blank one falls back to the credentials text, even
            // for 5xx statuses.
            return LoginResult.Failed(response.message.ifBlank { "Invalid admin username or password." })
        }
        // optString gives an empty string when the token key is missing, so the next check rejects
        // that 2xx reply.
        val token = response.json.optString("token").trim()
        if (token.isEmpty()) return LoginResult.Failed("Admin server returned an invalid session.")
        return LoginResult.Success(token)
    }

    fun changePassword(token: String, newPassword: String, totpCode: String): ChangePasswordResult {
        if (!isConfigured()) return ChangePasswordResult.NotConfigured
        val request = JSONObject()
            .put("action", "change_password")
            .put("new_password", newPassword)
            .put("totp_code", totpCode)
        val response = postJson(request, token = token) ?: return ChangePasswordResult.Failed("Could not reach the admin server.")
        return when {
            response.statusCode in 200..299 -> ChangePasswordResult.Success
            // A 401 gets its own result, apart from other failures, signalling that the token was
            // rejected.
            response.statusCode == 401 -> ChangePasswordResult.NotAuthenticated
            else -> ChangePasswordResult.Failed(response.message.ifBlank { "Password change failed." })
        }
    }

    fun logout(token: String) {
        if (!isConfigured()) return
        val request = JSONObject().put("action", "logout")
        // The response is discarded, so logout never reports whether the server accepted it.
        postJson(request, token = token)
    }

    /**
     * runCatching wraps the whole exchange, so any thrown exception yields null instead of
     * propagating.
     */
    private fun postJson(body: JSONObject, token: String?): ApiResponse? = runCatching {
        val connection = URL("https://admin.station.example/radioapp/station_api/admin.php".trim()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("User-Agent", "StationAndroidApp/${BuildConfig.VERSION_NAME}")
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            val statusCode = connection.responseCode
            // For non-2xx statuses errorStream may be null, and the reply text then becomes empty.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A blank or non-JSON body becomes an empty JSONObject, so message is empty and
            // callers use their own fallback text.
            val json = if (responseText.isBlank()) JSONObject() else runCatching { JSONObject(responseText) }.getOrDefault(JSONObject())
            ApiResponse(statusCode, json, json.optString("message"))
        } finally {
            // Runs in finally, so the connection is released even when writing or reading throws.
            connection.disconnect()
        }
    }.getOrNull()

    private data class ApiResponse(
        val statusCode: Int,
        val json: JSONObject,
        val message: String,
    )

    sealed class LoginResult {
        object NotConfigured : LoginResult()
        data class Success(val token: String) : LoginResult()
        data class Failed(val message: String) : LoginResult()
    }

    sealed class ChangePasswordResult {
        object NotConfigured : ChangePasswordResult()
        object Success : ChangePasswordResult()
        object NotAuthenticated : ChangePasswordResult()
        data class Failed(val message: String) : ChangePasswordResult()
    }
}
