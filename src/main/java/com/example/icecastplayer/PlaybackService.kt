/*
 * Runs the app's one ExoPlayer inside a media3 session service, so controllers that bind to it
 * drive playback. onCreate builds the player, points it at the preferred audio device and wraps it
 * in a session whose callback rebuilds each incoming item's URI; onGetSession hands that same
 * session to every controller. Started intents can refresh the audio route or end playback and
 * stop the service, and onDestroy releases the session before the player.
 */
package com.example.icecastplayer

import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class PlaybackService : MediaSessionService() {

    companion object {
        const val ACTION_REFRESH_AUDIO_OUTPUT = "com.example.icecastplayer.action.REFRESH_AUDIO_OUTPUT"
        const val ACTION_EXIT = "com.example.icecastplayer.action.EXIT"
    }

    private lateinit var player: ExoPlayer
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        player.setPreferredAudioDevice(AudioOutputRouter.resolvePreferredOutputDevice(this))
        mediaSession = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // Controllers send items without their URI; StreamItem.toMediaItem puts the
                // stream URL in the mediaId.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>
                ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
                    mediaItems.map { it.buildUpon().setUri(it.mediaId).build() }.toMutableList()
                )
            })
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_REFRESH_AUDIO_OUTPUT ->
                player.setPreferredAudioDevice(AudioOutputRouter.resolvePreferredOutputDevice(this))
            ACTION_EXIT -> {
                // Stopping and clearing the queue before stopSelf leaves no item queued as the
                // service ends, and START_NOT_STICKY tells the system not to recreate the service
                // if it is killed afterwards.
                player.stop()
                player.clearMediaItems()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        mediaSession?.release()
        mediaSession = null
        player.release()
        super.onDestroy()
    }
}
