package com.example.icecastplayer

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The tests' common part: AndroidHost as Android, fresh stand-in data for every test
 * (stubs/start.sh must be running) and readers of what is on screen.
 */
abstract class AppHarness {
    protected lateinit var host: AndroidHost
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    /** Every text that MainActivity's statusText showed, in order. */
    protected val statuses = mutableListOf<String>()

    @Before
    fun startHost() {
        val stubs = File(System.getProperty("stubs.dir"))
        File(stubs, "run/data").deleteRecursively()
        File(stubs, "seed").copyRecursively(File(stubs, "run/data"))
        host = AndroidHost()
    }

    @After
    fun stopHost() = host.shutdown()

    protected fun stubData(name: String) = File(System.getProperty("stubs.dir"), "run/data/$name")

    protected fun runUntil(timeoutMs: Long = 15_000, done: () -> Boolean) =
        assertTrue("timed out", host.runUntil(timeoutMs, done))

    protected fun saveStations(vararg urls: String, type: String = "stream") = StreamRepository(app).saveStationRecords(
        urls.mapIndexed { i, url -> ManagedStation("s$i", "Station $i", type, url, enabled = true) }
    )

    /** Starts MainActivity and waits until its first load is done. */
    protected fun startMain(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // Attached as onCreate returns, before a quick first load can set its status.
        controller.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_CREATE) controller.get().findViewById<TextView>(R.id.statusText).doAfterTextChanged { statuses += it.toString() }
        })
        controller.create().start().postCreate(null).resume().visible()
        runUntil { statuses.any { it.startsWith("Loaded") || it == app.getString(R.string.failed_load) } }
        return controller
    }

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun Activity.rows(listId: Int, textId: Int): List<String> {
        val list = findViewById<RecyclerView>(listId)
        return List(list.childCount) { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }
    }

    protected fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Clicks a view that opens a dialog and lets the dialog's show listener run. */
    protected fun View.opensDialog(): AlertDialog {
        performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return latestDialog()
    }

    /** Presses a dialog button; AlertDialog hands the press on through the main looper. */
    protected fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun AlertDialog.title(): String = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
}
