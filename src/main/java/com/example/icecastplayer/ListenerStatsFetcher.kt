package com.example.icecastplayer

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads listener counts from the Icecast server that a station's URL points at.
 */
class ListenerStatsFetcher {

    /**
     * The count of the mount that the station URL names (a playlist URL such as /live.mp3.m3u
     * names /live.mp3), from /status-json.xsl on the same server. Null when it cannot be read or
     * the mount is not live.
     */
    fun fetchListenerCount(station: ManagedStation): Int? = runCatching {
        val streamUrl = URL(station.url)
        val mount = streamUrl.path.removeSuffix(".m3u")
        val connection = URL(streamUrl, "/status-json.xsl").openConnection() as HttpURLConnection
        val body = try {
            connection.connectTimeout = 6_000
            connection.readTimeout = 6_000
            if (connection.responseCode !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        // Icecast gives "source" as an object for one mount and as an array for several.
        val sources = when (val source = JSONObject(body).getJSONObject("icestats").opt("source")) {
            is JSONArray -> List(source.length()) { source.getJSONObject(it) }
            is JSONObject -> listOf(source)
            else -> emptyList()
        }
        sources.firstOrNull { URL(it.optString("listenurl")).path == mount }?.optInt("listeners")
    }.getOrNull()
}
