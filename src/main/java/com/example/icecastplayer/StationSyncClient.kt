/*
 * Synchronizes the station list between the local StreamRepository and a remote JSON endpoint over
 * HttpURLConnection. Pulling fetches the list with a GET and stores it only when the server's
 * updated_at is newer than the stored one. Pushing posts every local station with a bearer session
 * token, then stores the list and timestamp the server echoes back. Both paths run on
 * Dispatchers.IO, share parsePayload, and turn exceptions into failure values instead of throwing.
 * A push needs a non-blank token from setAdminSessionToken first.
 */
package com.example.icecastplayer

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class StationSyncClient(
    private val repository: StreamRepository
) {
    /**
     * updatedAt is 0 when the response omits updated_at.
     */
    data class RemoteStationPayload(
        val updatedAt: Long,
        val stations: List<ManagedStation>
    )

    /**
     * NotConfigured comes only from the check in pushLocalStationsToRemote; the other cases are
     * mapped from ReplaceResult.
     */
    sealed class SyncResult {
        object NotConfigured : SyncResult()
        object NotAuthenticated : SyncResult()
        object Failed : SyncResult()
        data class Success(val updatedAt: Long) : SyncResult()
    }

    private sealed class ReplaceResult {
        object Failed : ReplaceResult()
        object NotAuthenticated : ReplaceResult()
        data class Success(val payload: RemoteStationPayload) : ReplaceResult()
    }

    @Volatile
    private var adminSessionToken: String? = null

    fun setAdminSessionToken(token: String?) {
        // Blank input is stored as null, so "  " leads a later push to return NotAuthenticated.
        adminSessionToken = token?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun isConfigured(): Boolean {
        val url = "https://stations.radio-sync.example/app/api/stations.php".trim()
        return url.startsWith("https://", ignoreCase = true) &&
            !url.contains("yourdomain.com", ignoreCase = true)
    }

    suspend fun refreshFromRemoteIfChanged(): Boolean = withContext(Dispatchers.IO) {
        if (!isConfigured()) return@withContext false
        val remote = getRemoteStations() ?: return@withContext false
        val localUpdatedAt = repository.getRemoteUpdatedAt()

        // Keeps an older, equal or missing timestamp from overwriting local data: with a stored
        // 100, a remote 100 or 0 returns false while 101 saves.
        if (remote.updatedAt > 0L && remote.updatedAt > localUpdatedAt) {
            repository.saveRemoteStationRecords(remote.stations, remote.updatedAt)
            return@withContext true
        }

        false
    }

    suspend fun pushLocalStationsToRemote(): SyncResult = withContext(Dispatchers.IO) {
        if (!isConfigured()) return@withContext SyncResult.NotConfigured
        val sessionToken = adminSessionToken ?: return@withContext SyncResult.NotAuthenticated

        val localStations = repository.loadStationRecords()
        // Saves the server's echoed list rather than the local one, so the stored updated_at
        // matches the server and a later refresh with that same timestamp does nothing.
        return@withContext when (val replaceResult = replaceRemoteStations(localStations, sessionToken)) {
            is ReplaceResult.Success -> {
                repository.saveRemoteStationRecords(replaceResult.payload.stations, replaceResult.payload.updatedAt)
                SyncResult.Success(replaceResult.payload.updatedAt)
            }
            ReplaceResult.NotAuthenticated -> SyncResult.NotAuthenticated
            ReplaceResult.Failed -> SyncResult.Failed
        }
    }

    /**
     * Returns null for a non-2xx status, a network error or a body parsePayload rejects, since
     * JSONObject throws on malformed text and runCatching maps that to null.
     */
    private fun getRemoteStations(): RemoteStationPayload? {
        val baseUrl = "https://stations.radio-sync.example/app/api/stations.php".trim()
        return runCatching {
            // Uses & when the base URL already has a query string, otherwise ?.
            val separator = if (baseUrl.contains("?")) "&" else "?"
            val url = URL("$baseUrl${separator}action=list")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "StationPlayerAndroidApp/${BuildConfig.VERSION_NAME}")
            }

            try {
                connection.connect()
                if (connection.responseCode !in 200..299) {
                    return@runCatching null
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                parsePayload(body)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun replaceRemoteStations(stations: List<ManagedStation>, sessionToken: String): ReplaceResult {
        val baseUrl = "https://stations.radio-sync.example/app/api/stations.php".trim()
        val payload = JSONObject().apply {
            put("action", "replace_all")
            put("stations", JSONArray().apply {
                stations.forEach { put(it.toJson()) }
            })
        }
        // Any exception, including malformed JSON in a 2xx body, yields Failed.
        return runCatching {
            val url = URL(baseUrl)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 12_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer $sessionToken")
                setRequestProperty("User-Agent", "StationPlayerAndroidApp/${BuildConfig.VERSION_NAME}")
            }

            try {
                // Closing the writer finishes the request body before responseCode is read.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                }

                val responseCode = connection.responseCode
                when {
                    // Checked before the general range so a rejected token reports
                    // NotAuthenticated rather than Failed.
                    responseCode == 401 -> {
                        ReplaceResult.NotAuthenticated
                    }
                    responseCode !in 200..299 -> {
                        ReplaceResult.Failed
                    }
                    else -> {
                        val body = connection.inputStream.bufferedReader().use { it.readText() }
                        val parsed = parsePayload(body)
                        if (parsed == null) {
                            ReplaceResult.Failed
                        } else {
                            ReplaceResult.Success(parsed)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(ReplaceResult.Failed)
    }

    private fun parsePayload(jsonText: String): RemoteStationPayload? {
        val root = JSONObject(jsonText)
        // A response without success set to true is unusable whatever its stations contain.
        if (!root.optBoolean("success", false)) return null
        val updatedAt = root.optLong("updated_at", 0L)
        val stationsArray = root.optJSONArray("stations") ?: JSONArray()
        val stations = ArrayList<ManagedStation>(stationsArray.length())
        for (i in 0 until stationsArray.length()) {
            // Non-object entries are skipped, but the id passed to fromJson still uses the array
            // index, so [obj, 5, obj] gives remote-0 and remote-2.
            val item = stationsArray.optJSONObject(i) ?: continue
            stations.add(ManagedStation.fromJson(item, "remote-$i"))
        }
        return RemoteStationPayload(updatedAt = updatedAt, stations = stations)
    }
}
