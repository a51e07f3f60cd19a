/*
 * Calls the repository, sync client and audio router directly rather than through the screen, with
 * runBlocking giving the first two tests a coroutine scope for the repository and sync calls.
 */
package com.example.icecastplayer

import android.media.AudioDeviceInfo
import android.media.AudioManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** The rules under the jobs: playlist expansion (a missing playlist adds nothing), the remote stamp and the audio output order. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppHarness() {

    @Test
    fun playlistsExpandWithTheirTitlesAndEachUrlIsListedOnce() = runBlocking {
        // The EXTINF title names the next entry, the # note line is skipped, the relative jazz.mp3
        // resolves against the playlist's directory, and the CRLF line and its repeat are the same
        // URL.
        stubData("files/set.m3u").writeText(
            "#EXTM3U\n#EXTINF:-1,Jazz FM\njazz.mp3\n# note\nhttp://radio.example:8000/live.mp3?x=1\r\nhttp://radio.example:8000/live.mp3?x=1\n"
        )
        StreamRepository(app).saveStationRecords(
            listOf(
                ManagedStation("a", "Lists", "m3u", "https://radio-backend.example/lists/set.m3u", true),
                ManagedStation("g", "Gone", "m3u", "https://radio-backend.example/lists/gone.m3u", true),
                ManagedStation("b", "Off", "stream", "http://radio.example:8000/news.mp3", false),
                ManagedStation("c", "Again", "stream", "http://radio.example:8000/live.mp3?x=1", true)
            )
        )
        // Gone adds nothing, the disabled Off station is left out, Again repeats an already listed
        // URL and is dropped, and the untitled playlist entry takes its file name.
        assertEquals(
            listOf(
                StreamItem("Lists", "Jazz FM", "https://radio-backend.example/lists/jazz.mp3"),
                StreamItem("Lists", "live.mp3", "http://radio.example:8000/live.mp3?x=1")
            ),
            StreamRepository(app).loadPlayableStreams()
        )
    }

    @Test
    fun remoteListIsTakenOnlyWhenItsStampIsNewer() = runBlocking {
        val repository = StreamRepository(app)
        val client = StationSyncClient(repository)
        // Before any stub is written there is nothing newer to take.
        assertFalse(client.refreshFromRemoteIfChanged())
        stubData("stations.json").writeText(
            """{"updated_at": 5, "stations": [{"label": "A", "url": "http://a.example/a"}, 7, {"id": "b", "label": "B", "url": "http://b.example/b"}]}"""
        )
        assertTrue(client.refreshFromRemoteIfChanged())
        // The bare 7 is skipped and the station without an id is named by its index, remote-0.
        assertEquals(listOf("remote-0", "b"), repository.loadStationRecords().map { it.id })
        assertEquals(5L, repository.getRemoteUpdatedAt())
        // The same stamp 5 again is not newer, so nothing is taken.
        assertFalse(client.refreshFromRemoteIfChanged())
    }

    @Test
    fun manualOutputThatIsGoneFallsBackToTheAutomaticOrder() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val devices = listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        audio.setOutputDevices(devices)
        // With no manual choice, Bluetooth A2DP ranks above the USB headset and speaker.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioOutputRouter.resolvePreferredOutputDevice(app)!!.type)
        AudioOutputRouter.saveManual(app, devices[0])
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioOutputRouter.resolvePreferredOutputDevice(app)!!.type)
        audio.setOutputDevices(devices.drop(1))
        assertNull(AudioOutputRouter.findManualSelectedDevice(app))
        // Once the saved speaker is gone, the automatic order picks A2DP again.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioOutputRouter.resolvePreferredOutputDevice(app)!!.type)
    }
}
