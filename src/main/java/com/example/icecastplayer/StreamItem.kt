package com.example.icecastplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class StreamItem(
    val group: String,
    val title: String,
    val url: String
) {
    /**
     * The mediaId is the stream URL: the controller drops the URI when it sends items to the
     * session, and PlaybackService restores it from the mediaId.
     */
    fun toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(url)
        .setUri(url)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(group)
                .build()
        )
        .build()
}
