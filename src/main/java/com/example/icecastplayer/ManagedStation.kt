package com.example.icecastplayer

import org.json.JSONObject

data class ManagedStation(
    val id: String,
    val label: String,
    val type: String,
    val url: String,
    val enabled: Boolean
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("type", type)
        .put("url", url)
        .put("enabled", enabled)

    companion object {
        /**
         * Reads a record written by toJson or sent by the server, with the same defaults as the
         * bundled sources.json.
         */
        fun fromJson(obj: JSONObject, fallbackId: String): ManagedStation = ManagedStation(
            id = obj.optString("id", fallbackId).ifBlank { fallbackId },
            label = obj.optString("label", "Source").ifBlank { "Source" },
            type = obj.optString("type", "stream").lowercase().ifBlank { "stream" },
            url = obj.optString("url", "").trim(),
            enabled = obj.optBoolean("enabled", true)
        )
    }
}
