/*
 * Keeps the user's station list as a JSON array in private shared preferences and turns its
 * enabled stations into playable stream entries. When nothing is stored, or the stored text fails
 * to parse, the list comes from a bundled sources.json asset instead. Edits such as upsert and
 * delete read the whole list, change it and write it back, so each save replaces the stored array.
 * Stations of type m3u are downloaded over HTTP and expanded into one entry per playlist URL. A
 * remote timestamp is stored beside the list and cleared with it.
 */
package com.example.icecastplayer

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class StreamRepository(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "managed_stations"
        private const val KEY_STATIONS_JSON = "stations_json"
        private const val KEY_REMOTE_UPDATED_AT = "stations_remote_updated_at"
    }

    /**
     * Runs on the IO dispatcher because m3u stations cause blocking network reads. Entries are
     * appended in station order, so when two stations yield the same URL, distinctBy keeps the
     * earlier one. An exception from fetchRemoteText, such as a malformed URL or a timeout, is not
     * caught here and ends the whole load.
     */
    suspend fun loadPlayableStreams(): List<StreamItem> = withContext(Dispatchers.IO) {
        val result = mutableListOf<StreamItem>()
        val stations = loadStationRecords().filter { it.enabled && it.url.isNotBlank() }

        for (station in stations) {
            // Only the exact lowercase type "m3u" is fetched as a playlist. Any other type is
            // played from its URL directly.
            if (station.type == "m3u") {
                val playlistText = fetchRemoteText(station.url)
                if (playlistText.isNotBlank()) {
                    result += parseM3u(playlistText, station.url, station.label)
                }
            } else {
                result.add(
                    StreamItem(
                        group = station.label,
                        title = station.label,
                        url = station.url
                    )
                )
            }
        }

        // Keep only the first stream for each URL
        result.distinctBy { it.url }
    }

    /**
     * The defaults are not written back on fallback, so they are read from assets again on each
     * call until a save happens.
     */
    fun loadStationRecords(): List<ManagedStation> {
        val raw = prefs.getString(KEY_STATIONS_JSON, null)
        val stations = if (raw.isNullOrBlank()) {
            loadDefaultStationRecords()
        } else {
            runCatching { parseStationRecords(raw) }
                .getOrElse { loadDefaultStationRecords() }
        }
        return stations.filter { it.url.isNotBlank() }
    }

    fun saveStationRecords(stations: List<ManagedStation>) {
        val arr = JSONArray()
        // Records with blank URLs are dropped on save as well as on load.
        stations.filter { it.url.isNotBlank() }.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(KEY_STATIONS_JSON, arr.toString()).apply()
    }

    /**
     * Writes the list and its timestamp through one editor, so both are applied together.
     */
    fun saveRemoteStationRecords(stations: List<ManagedStation>, remoteUpdatedAt: Long) {
        val arr = JSONArray()
        stations.filter { it.url.isNotBlank() }.forEach { arr.put(it.toJson()) }
        prefs.edit()
            .putString(KEY_STATIONS_JSON, arr.toString())
            .putLong(KEY_REMOTE_UPDATED_AT, remoteUpdatedAt)
            .apply()
    }

    /**
     * Returns 0 when no remote list has been saved, or after clearLocalStationRecords.
     */
    fun getRemoteUpdatedAt(): Long = prefs.getLong(KEY_REMOTE_UPDATED_AT, 0L)

    fun setRemoteUpdatedAt(value: Long) {
        prefs.edit().putLong(KEY_REMOTE_UPDATED_AT, value).apply()
    }

    /**
     * Matches by id. A station whose id is not present is appended at the end.
     */
    fun upsertStation(station: ManagedStation) {
        val current = loadStationRecords().toMutableList()
        val index = current.indexOfFirst { it.id == station.id }
        if (index >= 0) current[index] = station else current.add(station)
        saveStationRecords(current)
    }

    fun deleteStation(stationId: String) {
        val updated = loadStationRecords().filterNot { it.id == stationId }
        saveStationRecords(updated)
    }

    fun resetStationRecordsToDefaults() {
        saveStationRecords(loadDefaultStationRecords())
    }

    /**
     * Removing the list key makes the next loadStationRecords return the bundled defaults.
     */
    fun clearLocalStationRecords() {
        prefs.edit()
            .remove(KEY_STATIONS_JSON)
            .remove(KEY_REMOTE_UPDATED_AT)
            .apply()
    }

    private fun parseStationRecords(jsonText: String): List<ManagedStation> {
        val arr = JSONArray(jsonText)
        return buildList {
            for (i in 0 until arr.length()) {
                add(ManagedStation.fromJson(arr.getJSONObject(i), fallbackId = "station-$i"))
            }
        }
    }

    private fun loadDefaultStationRecords(): List<ManagedStation> {
        val jsonText = context.assets.open("sources.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(jsonText)
        val result = mutableListOf<ManagedStation>()

        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // A blank label becomes "Source" and the type is lowercased with "stream" as its
            // default. The index i still counts skipped entries, so generated ids such as
            // "default-3" keep the asset position.
            val label = obj.optString("label", "Source").ifBlank { "Source" }
            val type = obj.optString("type", "stream").lowercase().ifBlank { "stream" }
            val url = obj.optString("url", "").trim()
            if (url.isBlank()) continue
            result.add(
                ManagedStation(
                    id = obj.optString("id", "default-$i").ifBlank { "default-$i" },
                    label = label,
                    type = type,
                    url = url,
                    enabled = obj.optBoolean("enabled", true)
                )
            )
        }

        return result
    }

    private fun fetchRemoteText(urlString: String): String {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "IcecastPlayerApp")
            instanceFollowRedirects = true
        }

        return try {
            connection.connect()
            // Redirects are followed, so this is the code of the final response.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                // A failed response yields an empty string, which the caller skips. Its error body
                // is not a playlist.
                return ""
            }
            stream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseM3u(content: String, playlistUrl: String, groupLabel: String): List<StreamItem> {
        val parsed = mutableListOf<StreamItem>()
        var pendingTitle: String? = null

        // Blank pieces produced between separators are skipped below.
        for (rawLine in content.split("\r\n", "\n", "\r")) {
            val line = rawLine.trim()
            if (line.isBlank()) continue

            if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                // The title is the text after the first comma, so "#EXTINF:-1,Morning Show" gives
                // "Morning Show". A line with no comma gives "Untitled Stream".
                pendingTitle = line.substringAfter(",", "Untitled Stream").trim().ifBlank { "Untitled Stream" }
                continue
            }
            if (line.startsWith("#")) continue

            val streamUrl = makeAbsoluteUrl(playlistUrl, line)
            // Without a preceding EXTINF line, the title is the last path segment without its
            // query, so ".../live/radio.mp3?x=1" gives "radio.mp3". Resetting pendingTitle makes
            // an EXTINF title apply only to the next URL line.
            val title = pendingTitle ?: streamUrl.substringAfterLast("/").substringBefore("?").ifBlank { "Stream" }
            parsed.add(StreamItem(group = groupLabel, title = title, url = streamUrl))
            pendingTitle = null
        }

        return parsed
    }

    private fun makeAbsoluteUrl(baseUrl: String, maybeRelative: String): String {
        return try {
            val relativeUri = URI(maybeRelative)
            if (relativeUri.isAbsolute) maybeRelative else URI(baseUrl).resolve(relativeUri).toString()
        } catch (_: Exception) {
            maybeRelative
        }
    }
}
