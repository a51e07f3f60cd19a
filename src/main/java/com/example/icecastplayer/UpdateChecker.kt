/*
 * Checks a remote JSON description for a newer app build and downloads its APK into the cache.
 * Both public calls switch to Dispatchers.IO and turn any exception into null, so callers see
 * either a result or null. Both read through fetch, which holds the whole response body in memory.
 */
package com.example.icecastplayer

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class UpdateInfo(
    val versionName: String,
    val title: String,
    val message: String,
    val apkUrl: String,
    val requireUpdate: Boolean
)

/**
 * Reads the update description at BuildConfig.UPDATE_CONFIG_URL, for example
 * {"version_code": 16, "version_name": "3.16", "title": "...", "message": "...",
 * "apk_url": "https://.../app.apk", "require_update": false}.
 */
class UpdateChecker(private val context: Context) {

    /**
     * Null when the installed version is current or the description cannot be read.
     */
    suspend fun getAvailableUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val root = JSONObject(String(fetch(BuildConfig.UPDATE_CONFIG_URL), Charsets.UTF_8))
            // An equal or lower version_code means the app is current; a missing version_code
            // throws, and the whole check yields null.
            if (root.getInt("version_code") <= BuildConfig.VERSION_CODE) return@runCatching null
            // apk_url is required: a missing key throws, and a blank one is dropped by takeIf, so
            // a returned UpdateInfo always carries a URL.
            UpdateInfo(
                versionName = root.optString("version_name").trim(),
                title = root.optString("title").ifBlank { "Update available" },
                message = root.optString("message").ifBlank { "A new version of the app is available." },
                apkUrl = root.getString("apk_url").trim(),
                requireUpdate = root.optBoolean("require_update", false)
            ).takeIf { it.apkUrl.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * Downloads into cacheDir/updates, the folder that the FileProvider shares. Null on failure.
     */
    suspend fun downloadApk(apkUrl: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            val folder = File(context.cacheDir, "updates").apply { mkdirs() }
            // The file name is fixed, so each download overwrites the previous one.
            File(folder, "update.apk").apply { writeBytes(fetch(apkUrl)) }
        }.getOrNull()
    }

    private fun fetch(url: String): ByteArray {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 30_000
            useCaches = false
            setRequestProperty("User-Agent", "IcecastPlayerApp/${BuildConfig.VERSION_NAME}")
        }
        try {
            // A non-2xx status throws here, and the callers' runCatching turns that into null.
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode} for $url" }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
