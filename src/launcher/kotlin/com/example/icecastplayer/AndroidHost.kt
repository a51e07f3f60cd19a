package com.example.icecastplayer

import android.content.ComponentName
import android.content.Intent
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.extractor.MpegAudioUtil
import androidx.media3.session.MediaSessionService
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * What Android does as host and Robolectric does not, for the start (AppLauncher) and the tests:
 * binds PlaybackService when a MediaController asks for it, hands the service the intents that
 * the app starts it with, and gives the device an audio/mpeg decoder (its output is silence).
 */
class AndroidHost {
    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName(app, PlaybackService::class.java)
    private val serviceController: ServiceController<PlaybackService> = Robolectric.buildService(PlaybackService::class.java)
    val service: PlaybackService get() = serviceController.get()
    private var startId = 0

    init {
        registerMp3Decoder()
        serviceController.create()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    }

    /** Runs the main looper and hands on started-service intents until [done] or the timeout. */
    fun runUntil(timeoutMs: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                if (intent.component == component) service.onStartCommand(intent, 0, ++startId)
            }
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }

    /** media3 keeps sessions and decoder look-ups in static maps that outlive one run. */
    fun shutdown() {
        serviceController.destroy()
        MediaCodecUtil.clearDecoderInfoCache()
    }

    private fun registerMp3Decoder() {
        val name = "host.audio.mpeg.decoder"
        val mp3 = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setIsSoftwareOnly(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).setIsEncoder(false).build()
                )
                .build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(8192, 16384, object : ShadowMediaCodec.CodecConfig.Codec {
            var channels = 2
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            }

            // One MP3 frame in, as many 16-bit PCM frames of silence out.
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                val p = input.position()
                val samples = if (input.remaining() < 4) 0 else MpegAudioUtil.parseMpegAudioFrameSampleCount(
                    (input.get(p).toInt() and 0xff shl 24) or (input.get(p + 1).toInt() and 0xff shl 16) or
                        (input.get(p + 2).toInt() and 0xff shl 8) or (input.get(p + 3).toInt() and 0xff)
                )
                input.position(input.limit())
                if (samples > 0) output.put(ByteArray(samples * channels * 2))
            }
        }))
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
