/*
 * Drives AdminActivity through login, logout, password change, paging, add, delete, the enable
 * switch, reset, sync and the remote pull, checking both the screen and the server's data files
 * afterwards. Each test starts from the seeded data that AppHarness copies in, where the server
 * list holds Live Radio, Jazz Radio and News Radio in that order. Actions that reach the server
 * finish asynchronously, so their results are awaited with runUntil before asserting; local checks
 * such as field errors are asserted at once.
 */
package com.example.icecastplayer

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest : AppHarness() {

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun AdminActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun AdminActivity.names() = rows(R.id.adminStationList, R.id.stationNameText)

    /**
     * Indexes the RecyclerView's attached children, so it only reaches rows that are laid out on
     * screen.
     */
    private fun AdminActivity.row(index: Int): View = findViewById<RecyclerView>(R.id.adminStationList).getChildAt(index)

    private fun AdminActivity.logIn(password: String = "radio-admin") {
        findViewById<TextInputLayout>(R.id.usernameLayout).editText!!.setText("admin")
        findViewById<TextInputLayout>(R.id.passwordLayout).editText!!.setText(password)
        findViewById<View>(R.id.loginButton).performClick()
    }

    /**
     * Logs in with the default password and waits until the admin view is visible and its list has
     * rows, so every caller starts with data bound.
     */
    private fun loggedIn(): AdminActivity {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        activity.logIn()
        runUntil { activity.shows(R.id.adminContainer) && activity.names().isNotEmpty() }
        return activity
    }

    private fun remote() = JSONObject(stubData("stations.json").readText())

    /**
     * Reads the server's stations file on each call, so polling it inside runUntil sees each new
     * write.
     */
    private fun remoteLabels() = remote().getJSONArray("stations").let { List(it.length()) { i -> it.getJSONObject(i).getString("label") } }

    private fun View.fields(): List<TextInputLayout> = when (this) {
        is TextInputLayout -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).fields() }
        else -> emptyList()
    }

    @Test
    fun loginChecksEmptyFieldsThenThePasswordOnTheServer() {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.loginButton).performClick()
        assertEquals("Enter the username and the password.", toast())
        activity.logIn(password = "wrong")
        runUntil { toast() == "Invalid admin username or password." }
        assertTrue(activity.shows(R.id.loginContainer))
        activity.logIn()
        runUntil { activity.shows(R.id.adminContainer) }
        assertFalse(activity.shows(R.id.loginContainer))
    }

    @Test
    fun logoutReturnsToLoginAndEndsTheSessionOnTheServer() {
        val activity = loggedIn()
        assertEquals(1, JSONObject(stubData("tokens.json").readText()).length())
        activity.findViewById<View>(R.id.logoutButton).performClick()
        assertTrue(activity.shows(R.id.loginContainer))
        runUntil { JSONObject(stubData("tokens.json").readText()).length() == 0 }
    }

    @Test
    fun changePasswordChecksTheFieldsThenTheCodeOnTheServer() {
        val activity = loggedIn()
        val dialog = activity.findViewById<View>(R.id.changePasswordButton).opensDialog()
        // The dialog's TextInputLayouts in layout order: new password, confirmation and
        // authenticator code.
        val (password, confirmation, code) = dialog.window!!.decorView.fields()
        password.editText!!.setText("short")
        confirmation.editText!!.setText("other")
        code.editText!!.setText("12")
        dialog.press()
        assertEquals(
            listOf("Use at least 6 characters", "The passwords do not match", "Enter the six-digit code"),
            listOf(password, confirmation, code).map { it.error.toString() }
        )
        assertTrue(dialog.isShowing)
        password.editText!!.setText("new-secret")
        confirmation.editText!!.setText("new-secret")
        // Asks the server script for the code it accepts right now, so a different code can first
        // be sent to get the rejection.
        val current = ProcessBuilder("python3", System.getProperty("stubs.dir") + "/backend.py", "totp").start()
            .inputStream.bufferedReader().readText().trim()
        // The wrong code is 000000 unless that is the current one, in which case it is 000001, so
        // it always differs.
        code.editText!!.setText(if (current == "000000") "000001" else "000000")
        dialog.press()
        runUntil { toast() == "The authenticator code is not valid." }
        assertTrue(dialog.isShowing)
        code.editText!!.setText(current)
        dialog.press()
        runUntil { toast() == "Password changed" }
        assertFalse(dialog.isShowing)
        // The server stores the password's SHA-256 as lowercase hex; each byte is formatted with
        // two digits, so 0x0a becomes 0a.
        val hash = MessageDigest.getInstance("SHA-256").digest("new-secret".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(hash, JSONObject(stubData("users.json").readText()).getJSONObject("admin").getString("password_sha256"))
    }

    @Test
    fun stationListShowsListenerCountsTenAPage() {
        // Eleven stations: index 0 gets live.mp3, index 1 jazz.mp3, and indexes 2 to 10 fall to
        // getOrElse and get s2.mp3 to s10.mp3, so row 0 can show a count while row 2 shows
        // unavailable.
        saveStations(*Array(11) { "http://radio.example:8000/${listOf("live", "jazz").getOrElse(it) { "s$it" }}.mp3" })
        // Station s1 is rewritten as disabled, so its row shows the disabled text whatever its
        // mount reports.
        StreamRepository(app).upsertStation(ManagedStation("s1", "Station 1", "stream", "http://radio.example:8000/jazz.mp3", false))
        val activity = loggedIn()
        // Waits until row 2 has given up and row 0 shows a number such as 1 listener or 3
        // listeners.
        runUntil { activity.rows(R.id.adminStationList, R.id.stationListenerCountText).let { it[2] == "Listeners: unavailable" && it[0].matches(Regex("\\d+ listeners?")) } }
        val counts = activity.rows(R.id.adminStationList, R.id.stationListenerCountText)
        assertEquals("Listeners: station disabled", counts[1])
        // Only ten of the eleven stations are bound as rows, while the pagination text counts all
        // eleven.
        assertEquals(10, counts.size)
        assertEquals("Page 1 of 2, 11 stations", activity.text(R.id.adminPaginationText))
    }

    @Test
    fun addStationRefusesABadUrlThenSavesAndPushesIt() {
        val activity = loggedIn()
        val dialog = activity.findViewById<View>(R.id.addStationButton).opensDialog()
        val (name, url) = dialog.window!!.decorView.fields()
        name.editText!!.setText("Night Radio")
        url.editText!!.setText("ftp://radio.example/night")
        dialog.press()
        assertEquals("Enter an http:// or https:// URL", url.error.toString())
        assertTrue(dialog.isShowing)
        url.editText!!.setText("http://radio.example:8000/night.mp3")
        dialog.press()
        runUntil { toast() == "Stations synced" }
        assertEquals(listOf("Live Radio", "Jazz Radio", "News Radio", "Night Radio"), remoteLabels())
        assertEquals(remoteLabels(), activity.names())
    }

    @Test
    fun deleteRemovesTheStationHereAndOnTheServer() {
        val activity = loggedIn()
        activity.row(0).findViewById<View>(R.id.deleteStationButton).performClick()
        latestDialog().press()
        runUntil { remoteLabels() == listOf("Jazz Radio", "News Radio") }
        assertEquals(listOf("Jazz Radio", "News Radio"), activity.names())
    }

    @Test
    fun switchDisablesTheStationHereAndOnTheServer() {
        val activity = loggedIn()
        // performClick toggles the switch, which fires the adapter's listener with enabled set to
        // false.
        activity.row(0).findViewById<View>(R.id.stationStatusSwitch).performClick()
        assertEquals("Station disabled", toast())
        runUntil { !remote().getJSONArray("stations").getJSONObject(0).getBoolean("enabled") }
        assertEquals("Disabled", activity.rows(R.id.adminStationList, R.id.stationStatusText)[0])
    }

    @Test
    fun resetRestoresTheBundledStationsHereAndOnTheServer() {
        // Leaves a single local station, so the reset shows as the bundled three coming back.
        saveStations("http://radio.example:8000/live.mp3")
        val activity = loggedIn()
        assertEquals(listOf("Station 0"), activity.names())
        activity.findViewById<View>(R.id.resetStationsButton).performClick()
        latestDialog().press()
        runUntil { remoteLabels() == listOf("Live Radio", "Jazz Radio", "News Radio") }
        assertEquals(remoteLabels(), activity.names())
    }

    @Test
    fun syncPushesAndATokenTheServerNoLongerKnowsReturnsToLogin() {
        val activity = loggedIn()
        activity.findViewById<View>(R.id.syncStationsButton).performClick()
        runUntil { toast() == "Stations synced" }
        assertTrue(remote().getLong("updated_at") > 0)
        // Emptying the token store makes the server reject the session that the activity still
        // holds.
        stubData("tokens.json").writeText("{}")
        activity.findViewById<View>(R.id.syncStationsButton).performClick()
        runUntil { activity.shows(R.id.loginContainer) }
        assertEquals("Your session has expired. Please log in again.", toast())
    }

    @Test
    fun openingTheAdminViewPullsANewerRemoteList() {
        // A remote list with updated_at 100 and one station; the assertions show it replaces the
        // local list when the admin view opens.
        stubData("stations.json").writeText(
            """{"updated_at": 100, "stations": [{"id": "r", "label": "Remote Radio", "url": "http://radio.example:8000/live.mp3"}]}"""
        )
        val activity = loggedIn()
        assertEquals(listOf("Remote Radio"), activity.names())
        assertEquals("Station list updated from the server", toast())
    }
}
