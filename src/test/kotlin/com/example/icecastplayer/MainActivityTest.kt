/*
 * Drives the main screen end to end under Robolectric, starting it through the harness's startMain
 * and then waiting on runUntil conditions, because station loading, playback, ads and update
 * checks finish asynchronously. Most tests first arrange stub data files or system-service
 * shadows, then start the activity, then act on views and assert on texts, dialogs and started
 * intents. Ordering inside a test matters: stub files are changed before the activity reads them
 * or before the looper clock is advanced, and pause().resume() stands in for the user coming back
 * from another screen. RoutedAudioTrack records the output device the player requests, so routing
 * can be checked without real audio hardware.
 */
package com.example.icecastplayer

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerControlView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {

    /** The device's side of AudioTrack routing: records the device that the player asks for. */
    @Implements(AudioTrack::class)
    class RoutedAudioTrack : ShadowAudioTrack() {
        companion object {
            @Volatile var preferred: AudioDeviceInfo? = null
        }

        @Implementation
        protected fun setPreferredDevice(device: AudioDeviceInfo?): Boolean {
            preferred = device
            // Reporting success lets the caller treat the routing request as accepted.
            return true
        }
    }

    /**
     * Reads the titleText of each visible row of streamList, in display order.
     */
    private fun MainActivity.titles() = rows(R.id.streamList, R.id.titleText)

    private fun MainActivity.play(row: Int) {
        // The click below needs the row's view to exist, since getChildAt returns null for a row
        // that is not laid out yet, and needs a player attached.
        runUntil { findViewById<PlayerControlView>(R.id.playerControls).player != null && titles().size > row }
        findViewById<RecyclerView>(R.id.streamList).getChildAt(row).performClick()
        runUntil { text(R.id.statusText) == "Playing" }
    }

    private fun MainActivity.banner() =
        (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup

    @Test
    fun startListsTheBundledStationsAboveTheBanner() {
        val activity = startMain().get()
        runUntil { activity.titles() == listOf("Live Radio", "Jazz Radio", "News Radio") }
        assertTrue("Loaded 3 stations, ready" in statuses)
        assertTrue(activity.banner() is BottomAdBanner)
    }

    @Test
    fun searchMatchesEveryTermAndSaysWhenNothingMatches() {
        val activity = startMain().get()
        val search = activity.findViewById<EditText>(R.id.stationSearchInput)
        search.setText("RADIO jazz.mp3")
        runUntil { activity.titles() == listOf("Jazz Radio") }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noSearchResultsText).visibility)
        search.setText("polka")
        runUntil { activity.titles().isEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noSearchResultsText).visibility)
        assertEquals("No stations", activity.text(R.id.stationPaginationText))
    }

    @Test
    fun stationsComeTenAPage() {
        // Twelve stations against ten per page gives two pages, with only Station 10 and Station
        // 11 on page 2.
        saveStations(*Array(12) { "http://radio.example:8000/s$it.mp3" })
        val activity = startMain().get()
        val previous = activity.findViewById<View>(R.id.previousStationPageButton)
        val next = activity.findViewById<View>(R.id.nextStationPageButton)
        runUntil { activity.titles().size == 10 }
        assertEquals("Page 1 of 2, 12 stations", activity.text(R.id.stationPaginationText))
        // On page 1 there is nothing before, so previous is disabled; on page 2 next is disabled.
        assertFalse(previous.isEnabled)
        next.performClick()
        runUntil { activity.titles() == listOf("Station 10", "Station 11") }
        assertEquals("Page 2 of 2, 12 stations", activity.text(R.id.stationPaginationText))
        assertFalse(next.isEnabled)
        previous.performClick()
        runUntil { activity.titles().size == 10 }
    }

    @Test
    fun badgesTellOnlineFromOffline() {
        saveStations("http://radio.example:8000/live.mp3", "http://radio.example:8000/missing.mp3")
        val activity = startMain().get()
        runUntil { activity.rows(R.id.streamList, R.id.streamStatusBadgeText) == listOf("Online", "Offline") }
    }

    @Test
    fun tappingAStationPlaysIt() {
        val activity = startMain().get()
        activity.play(1)
        assertEquals("Jazz Radio", activity.text(R.id.nowPlayingTitle))
        assertEquals("Jazz Radio", activity.text(R.id.nowPlayingGroup))
    }

    @Test
    fun refreshReloadsTheList() {
        val activity = startMain().get()
        activity.findViewById<View>(R.id.refreshButton).performClick()
        runUntil { "Loaded 3 stations, reloaded" in statuses }
        assertEquals(listOf("Live Radio", "Jazz Radio", "News Radio"), activity.titles())
    }

    @Test
    fun m3uStationListsTheEntriesOfItsPlaylist() {
        saveStations("http://radio.example:8000/jazz.mp3.m3u", type = "m3u")
        val activity = startMain().get()
        runUntil { activity.titles() == listOf("jazz.mp3") }
        assertEquals(listOf("Station 0"), activity.rows(R.id.streamList, R.id.groupText))
    }

    @Test
    fun newerRemoteListReplacesTheLocalOneEveryThirtySeconds() {
        val activity = startMain().get()
        // Written after start with updated_at 100 so it counts as newer than the list already
        // loaded; only the 30-second clock advance below picks it up.
        stubData("stations.json").writeText(
            """{"updated_at": 100, "stations": [{"id": "r", "label": "Remote Radio", "url": "http://radio.example:8000/live.mp3"}]}"""
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        runUntil { activity.titles() == listOf("Remote Radio") }
        assertEquals("Station list updated from the server", ShadowToast.getTextOfLatestToast())
        assertTrue("Loaded 1 stations, reloaded" in statuses)
    }

    @Test
    fun newerVersionIsDownloadedAfterARetryAndHandedToTheInstaller() {
        val update = stubData("files/update.json")
        // Replaces the stubbed 15 with 16 so the advertised version is above the installed 3.15.
        update.writeText(update.readText().replace("15", "16"))
        val apk = stubData("files/app-update.apk")
        val apkBytes = apk.readBytes()
        apk.delete()
        val controller = startMain()
        val activity = controller.get()
        runUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Update available", latestDialog().title())
        assertTrue(latestDialog().findViewById<TextView>(android.R.id.message)!!.text.endsWith("Installed version: 3.15\nAvailable version: 3.16"))
        latestDialog().press()
        runUntil { latestDialog().title() == "Install permission" }
        latestDialog().press()
        // nextStartedActivity consumes the intent, so later checks see only newer ones.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The permission is granted before pause/resume, so the resumed activity can go on to the
        // download.
        controller.pause().resume()
        runUntil { latestDialog().title() == "Download failed" }
        apk.writeBytes(apkBytes)
        latestDialog().press()
        runUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_INSTALL_PACKAGE }
        val install = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("com.example.icecastplayer.fileprovider", install.authority)
        // Reading through the FileProvider URI must give back exactly the restored APK bytes.
        assertArrayEquals(apkBytes, app.contentResolver.openInputStream(install)!!.readBytes())
    }

    @Test
    fun permissionStatusAndPromptsOneAtATime() {
        // Turning on Data Saver is what makes the status read "limited by Data Saver" below.
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        val controller = startMain()
        val activity = controller.get()
        // Checked straight after start, before any prompt dialog has been waited for.
        assertEquals(
            "Battery: optimized, playback may stop\nBackground data: limited by Data Saver\n" +
                "Network: ready\nPermission prompts appear one at a time.",
            activity.text(R.id.permissionStatusText)
        )
        runUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Battery optimization", latestDialog().title())
        latestDialog().press()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // Only after the battery prompt closes and the activity resumes may the next prompt,
        // Background data, appear.
        runUntil { !latestDialog().isShowing }
        controller.pause().resume()
        runUntil { latestDialog().title() == "Background data" }
    }

    @Test
    @Config(shadows = [RoutedAudioTrack::class])
    fun pickedAudioOutputRoutesThePlayer() {
        // Cleared so a device recorded before this test cannot satisfy the waits below.
        RoutedAudioTrack.preferred = null
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        )
        val activity = startMain().get()
        assertEquals("Automatic: Wired headphones • robolectric", activity.text(R.id.audioOutputStatusText))
        activity.play(0)
        // Automatic mode routes to the headphones, not the speaker that was listed first.
        runUntil { RoutedAudioTrack.preferred?.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
        activity.findViewById<View>(R.id.audioOutputButton).performClick()
        val choices = latestDialog().listView
        // The chooser lists Automatic first and then ranks headphones above the speaker, not in
        // the order the devices were given.
        assertEquals(listOf("Automatic", "Wired headphones • robolectric", "Phone speaker • robolectric"), List(choices.count) { choices.adapter.getItem(it).toString() })
        // Position 2 is Phone speaker, which makes the choice manual.
        choices.performItemClick(choices.adapter.getView(2, null, choices), 2, 2)
        assertEquals("Selected: Phone speaker • robolectric", activity.text(R.id.audioOutputStatusText))
        runUntil { RoutedAudioTrack.preferred?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
    }

    @Test
    fun exitStopsPlaybackAndEndsTheService() {
        val activity = startMain().get()
        activity.play(0)
        activity.findViewById<View>(R.id.exitButton).performClick()
        runUntil { shadowOf(host.service).isStoppedBySelf }
        val player = activity.findViewById<PlayerControlView>(R.id.playerControls).player!!
        // An empty playlist and stopped playback show exit cleared the player, not just paused it.
        assertEquals(0, player.mediaItemCount)
        assertFalse(player.isPlaying)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bannerShowsAnAdAndATapPostsTheClickAndOpensTheLink() {
        val activity = startMain().get()
        val image = activity.banner().getChildAt(0) as ImageView
        runUntil { image.drawable != null }
        image.performClick()
        val clicks = stubData("clicks.jsonl")
        // Waiting for the trailing newline makes sure the JSON line is complete before it is
        // parsed; single() also asserts exactly one click was recorded.
        runUntil { clicks.exists() && clicks.readText().endsWith("\n") }
        val adId = JSONObject(clicks.readLines().single()).getInt("ad_id")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened link is built from the ad_id that was posted with the click.
        assertEquals("https://ads.radio.example/landing/$adId", opened.dataString)
    }

    @Test
    fun bannerKeepsItsAdThroughARefreshAndAReattach() {
        // Cuts ads.json down to its first entry, so each load logs exactly one active ad.
        stubData("ads.json").writeText(JSONArray().put(JSONArray(stubData("ads.json").readText()).get(0)).toString())
        val banner = startMain().get().banner()
        val image = banner.getChildAt(0) as ImageView
        val label = banner.getChildAt(1)
        fun loads() = ShadowLog.getLogsForTag("JoyFmAds").count { it.msg == "Loaded 1 active ad(s)" }
        runUntil { image.drawable != null && label.visibility == View.GONE }
        // Advancing two minutes triggers a second ad load; the image and the hidden label must
        // survive it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        runUntil { loads() == 2 }
        assertEquals(View.GONE, label.visibility)
        val wrapper = banner.parent as ViewGroup
        wrapper.removeView(banner)
        // Detaching and reattaching the banner triggers a third load.
        wrapper.addView(banner)
        runUntil { loads() == 3 && image.drawable != null && label.visibility == View.GONE }
    }

    @Test
    fun adminButtonOpensAdminAndTheStationsReloadOnReturn() {
        val controller = startMain()
        controller.get().findViewById<View>(R.id.adminButton).performClick()
        assertEquals(AdminActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        // pause().resume() stands in for returning from AdminActivity, which must reload the
        // stations.
        controller.pause().resume()
        runUntil { "Loaded 3 stations, reloaded" in statuses }
    }
}
