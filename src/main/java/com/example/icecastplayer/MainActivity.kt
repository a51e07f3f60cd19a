/*
 * Runs the main radio screen. It asks the station sync client for remote changes, loads playable
 * stations from the repository, and shows them as a searchable list with ten stations per page.
 * The full station list is pushed as a playlist into a Media3 controller connected to
 * PlaybackService. Player callbacks and list taps both end in syncUiFromController, which keeps
 * the now-playing text, the highlighted row and the status line in line with the player. onResume
 * and onPause start and stop a 30-second station poll and an audio-device watcher. onResume also
 * drives a once-per-session update check that can download an APK and hand it to the installer,
 * then battery and background-data prompts.
 */
package com.example.icecastplayer

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerControlView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Number of stations per list page. With 23 matching stations the pages hold 10, 10 and 3
         * items.
         */
        private const val PAGE_SIZE = 10
        /**
         * Delay between station polls. The first check runs only after a full interval has passed
         * since resume, not at once.
         */
        private const val STATION_AUTO_REFRESH_MS = 30_000L
    }

    private lateinit var nowPlayingTitle: TextView
    private lateinit var nowPlayingGroup: TextView
    private lateinit var statusText: TextView
    private lateinit var audioOutputStatusText: TextView
    private lateinit var permissionStatusText: TextView
    private lateinit var loadingIndicator: CircularProgressIndicator
    private lateinit var refreshButton: MaterialButton
    private lateinit var exitButton: MaterialButton
    private lateinit var adminButton: MaterialButton
    private lateinit var audioOutputButton: MaterialButton
    private lateinit var playerControls: PlayerControlView
    private lateinit var stationSearchInput: TextInputEditText
    private lateinit var noSearchResultsText: TextView
    private lateinit var stationPaginationText: TextView
    private lateinit var previousStationPageButton: MaterialButton
    private lateinit var nextStationPageButton: MaterialButton
    private lateinit var streamList: RecyclerView

    private lateinit var repository: StreamRepository
    private lateinit var updateChecker: UpdateChecker
    /**
     * startStationAutoSync checks isInitialized on this field before using it.
     */
    internal lateinit var stationSyncClient: StationSyncClient

    /**
     * Handle for the polling loop, so onPause and onDestroy can cancel it. A null or inactive job
     * lets startStationAutoSync launch a new one.
     */
    private var stationAutoSyncJob: Job? = null
    private lateinit var adapter: StreamAdapter
    /**
     * Set in onCreate by connectToPlaybackService and released in onDestroy. controller stays null
     * until the future completes, so every player action checks controller first.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    private var controller: MediaController? = null
    /**
     * Kept so the same listener can be removed before a new one is attached and again in
     * onDestroy.
     */
    private var controllerListener: Player.Listener? = null
    /**
     * Set when the admin screen is opened. onResume clears it and forces a playlist reload.
     */
    private var reloadStationsWhenResumed = false
    /**
     * Non-null means a callback is registered. startAudioOutputWatcher uses this to avoid
     * registering twice.
     */
    private var audioOutputDeviceCallback: AudioDeviceCallback? = null

    /**
     * Full, unfiltered result of the last successful load. The playlist is built from this list,
     * not the visible page, so indexes here match the controller's item indexes.
     */
    private var streams: List<StreamItem> = emptyList()
    /**
     * Keyed by stream URL. No key means the stream was never checked, null means a check is
     * running, and true or false is the result. The map is cleared on each loadStreams.
     */
    private val streamOnlineStatuses = mutableMapOf<String, Boolean?>()
    /**
     * Zero-based page index. applyStationFilter clamps it to the pages that exist.
     */
    private var currentStationPage = 0
    /**
     * Trimmed query used on the last filter pass. A different query sends the list back to page 0.
     */
    private var lastStationSearchQuery = ""
    /**
     * Set before the update check starts. It is reset when the installer or settings screen could
     * not be opened, so the next resume checks again.
     */
    private var checkedUpdateThisSession = false
    /**
     * True while an update, install-permission or download-failed dialog is up. Each dialog's
     * dismiss listener clears it.
     */
    private var isUpdateDialogShowing = false
    private var isPermissionDialogShowing = false
    /**
     * Each prompt flag limits its prompt to at most once per activity instance.
     */
    private var promptedBatteryThisSession = false
    private var promptedBackgroundDataThisSession = false
    /**
     * Together with pendingUpdateInfo, this records an update that is waiting for the
     * install-unknown-apps permission. resumePendingUpdateFlow picks it up when the user returns
     * from settings.
     */
    private var waitingForInstallPermission = false
    /**
     * Blocks a second download. While true, onResume also skips the permission prompts.
     */
    private var isDownloadingUpdate = false
    /**
     * Held so the progress dialog can be dismissed from the download coroutine, exitApp and
     * onDestroy.
     */
    private var updateDownloadDialog: AlertDialog? = null
    private var pendingUpdateInfo: UpdateInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With true, the system fits the content inside the status and navigation bars instead of
        // drawing behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)
        BottomAdBanner.install(this)
        // Hardware volume keys change the media volume while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        repository = StreamRepository(this)
        updateChecker = UpdateChecker(this)
        // The sync client is built on the same repository instance that loadStreams reads stations
        // from.
        stationSyncClient = StationSyncClient(repository)

        nowPlayingTitle = findViewById(R.id.nowPlayingTitle)
        nowPlayingGroup = findViewById(R.id.nowPlayingGroup)
        statusText = findViewById(R.id.statusText)
        audioOutputStatusText = findViewById(R.id.audioOutputStatusText)
        permissionStatusText = findViewById(R.id.permissionStatusText)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        refreshButton = findViewById(R.id.refreshButton)
        exitButton = findViewById(R.id.exitButton)
        adminButton = findViewById(R.id.adminButton)
        audioOutputButton = findViewById(R.id.audioOutputButton)
        playerControls = findViewById(R.id.playerControls)
        stationSearchInput = findViewById(R.id.stationSearchInput)
        noSearchResultsText = findViewById(R.id.noSearchResultsText)
        stationPaginationText = findViewById(R.id.stationPaginationText)
        previousStationPageButton = findViewById(R.id.previousStationPageButton)
        nextStationPageButton = findViewById(R.id.nextStationPageButton)
        streamList = findViewById(R.id.streamList)

        // A tap passes the item from the visible page. playStream looks it up by URL in the full
        // list.
        adapter = StreamAdapter { stream -> playStream(stream) }
        streamList.layoutManager = LinearLayoutManager(this)
        streamList.adapter = adapter
        streamList.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(streamList, false)

        // A manual refresh always rebuilds the controller's playlist, even if nothing changed.
        refreshButton.setOnClickListener { loadStreams(forceReplace = true) }
        exitButton.setOnClickListener { exitApp() }
        // The flag is set before the admin screen opens, so returning triggers a forced reload in
        // onResume.
        adminButton.setOnClickListener {
            reloadStationsWhenResumed = true
            startActivity(Intent(this, AdminActivity::class.java))
        }
        audioOutputButton.setOnClickListener { showAudioOutputPicker() }
        // The initial output label and routing are applied here because the device watcher only
        // starts in onResume.
        updateAudioOutputUi()
        refreshPlaybackAudioOutput()
        // Each edit refilters the list. A changed query resets the list to page 0.
        stationSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                applyStationFilter()
            }
        })
        // Passes false so page navigation never resets the page or updates the stored query.
        previousStationPageButton.setOnClickListener {
            if (currentStationPage > 0) {
                currentStationPage--
                applyStationFilter(resetPageOnQueryChange = false)
            }
        }
        // There is no upper bound here. applyStationFilter clamps the page to the last one, and
        // updateStationPagination disables this button on the last page.
        nextStationPageButton.setOnClickListener {
            currentStationPage++
            applyStationFilter(resetPageOnQueryChange = false)
        }

        // Connecting and loading run in parallel. bindPlaylistIfReady returns early while the
        // controller or the stream list is missing, so whichever finishes second binds the
        // playlist.
        connectToPlaybackService()
        loadStreams(forceReplace = false)
        updatePermissionStatus()
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume because battery and data-saver settings may have changed in
        // system settings.
        updatePermissionStatus()
        // The poll and the device watcher run only while the screen is resumed. onPause undoes
        // both.
        startStationAutoSync()
        startAudioOutputWatcher()
        updateAudioOutputUi()
        refreshPlaybackAudioOutput()
        // The flag is cleared before reloading, so one admin visit causes one forced reload.
        if (reloadStationsWhenResumed) {
            reloadStationsWhenResumed = false
            loadStreams(forceReplace = true)
        }
        // A pending install-permission flow takes precedence over the update check and permission
        // prompts on this resume.
        if (resumePendingUpdateFlow()) return
        // The first resume runs the update check, which falls through to the permission prompts
        // when no update exists. Later resumes go to the prompts directly, unless an update dialog
        // or download is active.
        if (!checkedUpdateThisSession) {
            checkForRequiredUpdate()
        } else if (!isUpdateDialogShowing && !isDownloadingUpdate) {
            maybeShowPermissionDialogs()
        }
    }


    override fun onPause() {
        // Stops the poll and unregisters the device callback before calling super.
        stationAutoSyncJob?.cancel()
        stationAutoSyncJob = null
        stopAudioOutputWatcher()
        super.onPause()
    }

    private fun startStationAutoSync() {
        // Does nothing until the sync client exists and reports it is configured.
        if (!::stationSyncClient.isInitialized || !stationSyncClient.isConfigured()) return
        // Keeps a single polling loop. A resume while the loop is active does not start another.
        if (stationAutoSyncJob?.isActive == true) return
        // Polls the remote station list while the screen is visible and reloads when it changed.
        stationAutoSyncJob = lifecycleScope.launch {
            while (isActive) {
                delay(STATION_AUTO_REFRESH_MS)
                // The change check runs on the IO dispatcher. The reload then continues on the
                // lifecycle scope's main thread.
                val changed = withContext(Dispatchers.IO) {
                    refreshStationIfChanged(this@MainActivity)
                }
                // Reloads only when a change was reported and the loop has not been cancelled
                // meanwhile. The reload forces a playlist replace and shows the remote-updated
                // toast.
                if (changed && isActive) {
                    loadStreams(forceReplace = true, showRemoteUpdatedMessage = true)
                }
            }
        }
    }

    private fun startAudioOutputWatcher() {
        if (audioOutputDeviceCallback != null) return
        val audioManager = getSystemService(AudioManager::class.java) ?: return
        // Both added and removed devices trigger the same work: recompute the output label and ask
        // the playback service to reroute.
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                updateAudioOutputUi()
                refreshPlaybackAudioOutput()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                updateAudioOutputUi()
                refreshPlaybackAudioOutput()
            }
        }
        // A null handler means the callbacks arrive on the main looper, so they can update views
        // directly.
        audioManager.registerAudioDeviceCallback(callback, null)
        audioOutputDeviceCallback = callback
    }

    private fun stopAudioOutputWatcher() {
        val audioManager = getSystemService(AudioManager::class.java) ?: return
        audioOutputDeviceCallback?.let { callback ->
            audioManager.unregisterAudioDeviceCallback(callback)
        }
        // Clearing the field lets startAudioOutputWatcher register again on the next resume.
        audioOutputDeviceCallback = null
    }

    private fun showAudioOutputPicker() {
        val devices = AudioOutputRouter.getAvailableOutputDevices(this)
        // With no output devices, only a toast is shown and no dialog opens. The automatic option
        // cannot be chosen from here in that case.
        if (devices.isEmpty()) {
            Toast.makeText(this, getString(R.string.audio_output_no_devices), Toast.LENGTH_SHORT).show()
            return
        }
        // Index 0 is the automatic option. Device i in devices appears at label index i + 1.
        val labels = mutableListOf<String>()
        labels += getString(R.string.audio_output_auto_option)
        devices.forEach { labels += AudioOutputRouter.getDeviceLabel(this, it) }
        val selection = AudioOutputRouter.getSelection(this)
        // Preselects automatic unless a manual device is saved and present in the current list,
        // matched by both id and type. For example, a saved device at devices[2] gives
        // selectedIndex 3.
        val selectedIndex = when {
            selection.mode != AudioOutputRouter.MODE_MANUAL -> 0
            else -> {
                val current = AudioOutputRouter.findManualSelectedDevice(this)
                if (current != null) {
                    val index = devices.indexOfFirst { it.id == current.id && it.type == current.type }
                    if (index >= 0) index + 1 else 0
                } else {
                    0
                }
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.audio_output_select_title)
            .setSingleChoiceItems(labels.toTypedArray(), selectedIndex) { dialog, which ->
                if (which == 0) {
                    AudioOutputRouter.saveAutomatic(this)
                } else {
                    AudioOutputRouter.saveManual(this, devices[which - 1])
                }
                updateAudioOutputUi()
                refreshPlaybackAudioOutput()
                Toast.makeText(this, getString(R.string.audio_output_saved), Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun updateAudioOutputUi() {
        // Returns until onCreate has bound the views.
        if (!::audioOutputStatusText.isInitialized) return
        val selection = AudioOutputRouter.getSelection(this)
        val effectiveDevice = AudioOutputRouter.resolvePreferredOutputDevice(this)
        // Label of the device the router resolves as preferred. When none resolves, the phone
        // speaker text is used.
        val phoneLabel = effectiveDevice?.let { AudioOutputRouter.getDeviceLabel(this, it) }
            ?: getString(R.string.audio_output_phone_speaker)
        // Three cases. Manual mode shows the saved device, or an unavailable message with the
        // fallback label when the device is gone. Automatic mode with an external output shows the
        // detected label. Otherwise the phone text is shown.
        val text = when {
            selection.mode == AudioOutputRouter.MODE_MANUAL -> {
                val manualDevice = AudioOutputRouter.findManualSelectedDevice(this)
                if (manualDevice != null) {
                    getString(
                        R.string.audio_output_manual_selected,
                        AudioOutputRouter.getDeviceLabel(this, manualDevice)
                    )
                } else {
                    getString(R.string.audio_output_manual_unavailable, phoneLabel)
                }
            }
            AudioOutputRouter.hasExternalOutputConnected(this) -> {
                getString(R.string.audio_output_auto_detected, phoneLabel)
            }
            else -> getString(R.string.audio_output_auto_phone)
        }
        audioOutputStatusText.text = text
    }

    private fun refreshPlaybackAudioOutput() {
        // Any exception from startService is swallowed, such as the one thrown when a background
        // service start is not allowed. The caller's UI work then continues.
        runCatching {
            startService(
                Intent(this, PlaybackService::class.java).setAction(PlaybackService.ACTION_REFRESH_AUDIO_OUTPUT)
            )
        }
    }

    /**
     * Returns true when this resume was used by the pending update flow, so onResume stops there.
     */
    private fun resumePendingUpdateFlow(): Boolean {
        if (!waitingForInstallPermission || pendingUpdateInfo == null) return false
        // On API 26 and later, if install permission is still missing, the permission dialog is
        // shown again unless another dialog or download is active. Below API 26 there is no such
        // check and the download proceeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            if (!isUpdateDialogShowing && !isDownloadingUpdate) {
                showInstallPermissionDialog(pendingUpdateInfo!!)
            }
            return true
        }
        val updateInfo = pendingUpdateInfo ?: return false
        // Pending state is cleared before downloading, so a later resume does not start the
        // download twice.
        waitingForInstallPermission = false
        pendingUpdateInfo = null
        downloadAndInstallUpdate(updateInfo)
        return true
    }

    private fun checkForRequiredUpdate() {
        if (checkedUpdateThisSession || isUpdateDialogShowing || isFinishing) return
        // The flag is set before the network call, so resumes during the call do not start a
        // second check.
        checkedUpdateThisSession = true
        lifecycleScope.launch {
            val updateInfo = updateChecker.getAvailableUpdate()
            // A null result means no update. The flow then moves on to the permission prompts.
            if (updateInfo != null) {
                showRequiredUpdateDialog(updateInfo)
            } else {
                maybeShowPermissionDialogs()
            }
        }
    }

    private fun showRequiredUpdateDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return
        isUpdateDialogShowing = true
        // Falls back to "1.0" if the package lookup throws.
        val currentVersionName = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        }.getOrDefault("1.0")
        // For a non-blank version the message reads: the server message, a blank line, the
        // installed version, then "Required version" or "Available version" depending on
        // requireUpdate.
        val message = buildString {
            append(updateInfo.message)
            if (updateInfo.versionName.isNotBlank()) {
                append("\n\nInstalled version: ")
                append(currentVersionName)
                append(if (updateInfo.requireUpdate) "\nRequired version: " else "\nAvailable version: ")
                append(updateInfo.versionName)
            }
        }

        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(updateInfo.title)
            .setMessage(message)
            .setCancelable(!updateInfo.requireUpdate)
            .setPositiveButton(R.string.update_now) { _, _ ->
                beginRequiredInAppUpdate(updateInfo)
            }

        if (updateInfo.requireUpdate) {
            builder.setNegativeButton(R.string.exit) { _, _ -> exitApp() }
        } else {
            builder.setNegativeButton(R.string.not_now, null)
        }

        // Dismissing an optional update does not reset checkedUpdateThisSession, so it is not
        // offered again during this activity's life.
        builder
            .setOnDismissListener { isUpdateDialogShowing = false }
            .show()
    }

    /**
     * Called from the update dialog and from the retry button, so the install-permission check is
     * repeated each time.
     */
    private fun beginRequiredInAppUpdate(updateInfo: UpdateInfo) {
        if (isDownloadingUpdate) return
        // On API 26 and later without install permission, the update is stored and the user is
        // sent toward settings. resumePendingUpdateFlow continues after they return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            pendingUpdateInfo = updateInfo
            waitingForInstallPermission = true
            showInstallPermissionDialog(updateInfo)
            return
        }
        downloadAndInstallUpdate(updateInfo)
    }

    private fun showInstallPermissionDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return
        isUpdateDialogShowing = true
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.install_permission_title)
            .setMessage(getString(R.string.install_permission_message, updateInfo.versionName.ifBlank { getString(R.string.latest_version) }))
            .setCancelable(!updateInfo.requireUpdate)
            .setPositiveButton(R.string.allow_now) { _, _ -> openUnknownAppSourcesSettings() }

        if (updateInfo.requireUpdate) {
            builder.setNegativeButton(R.string.exit) { _, _ -> exitApp() }
        } else {
            // For an optional update, "not now" drops the pending state so later resumes do not
            // prompt again.
            builder.setNegativeButton(R.string.not_now) { _, _ ->
                waitingForInstallPermission = false
                pendingUpdateInfo = null
            }
        }

        builder
            .setOnDismissListener { isUpdateDialogShowing = false }
            .show()
    }

    private fun openUnknownAppSourcesSettings() {
        // API 26 and later opens the per-app unknown-sources screen for this package. Older
        // versions open the general security settings.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            }
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        val opened = startActivitySafely(intent, R.string.install_permission_opened)
        // If no settings screen opened, a new update check is allowed on the next resume.
        if (!opened) {
            checkedUpdateThisSession = false
        }
    }


    private fun downloadAndInstallUpdate(updateInfo: UpdateInfo) {
        if (isDownloadingUpdate) return
        // The flag is set before the progress dialog appears and is cleared when downloadApk
        // returns, on both success and failure.
        isDownloadingUpdate = true
        showUpdateDownloadDialog(updateInfo)

        lifecycleScope.launch {
            val apkFile = updateChecker.downloadApk(updateInfo.apkUrl)
            hideUpdateDownloadDialog()
            isDownloadingUpdate = false

            // A null file means the download failed. A dialog with a retry option is shown.
            if (apkFile == null) {
                showUpdateDownloadFailedDialog(updateInfo)
                return@launch
            }

            installDownloadedApk(apkFile)
        }
    }

    private fun showUpdateDownloadDialog(updateInfo: UpdateInfo) {
        hideUpdateDownloadDialog()
        // Converts 24dp to pixels. At density 2.0 this gives 48px of side padding and 24px top and
        // bottom.
        val padding = (24f * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding / 2, padding, padding / 2)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val progress = CircularProgressIndicator(this).apply {
            isIndeterminate = true
        }
        val message = TextView(this).apply {
            text = getString(R.string.downloading_update_message, updateInfo.versionName.ifBlank { getString(R.string.latest_version) })
            setPadding(padding, 0, 0, 0)
        }
        content.addView(progress)
        content.addView(message)

        // Not cancelable, so back cannot hide the dialog while the download runs.
        updateDownloadDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.downloading_update_title)
            .setView(content)
            .setCancelable(false)
            .create()
        updateDownloadDialog?.show()
    }

    private fun hideUpdateDownloadDialog() {
        // Does nothing when no dialog is held. The reference is dropped either way.
        updateDownloadDialog?.dismiss()
        updateDownloadDialog = null
    }

    private fun showUpdateDownloadFailedDialog(updateInfo: UpdateInfo) {
        if (isFinishing || isDestroyed) return
        isUpdateDialogShowing = true
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.update_download_failed_title)
            .setMessage(R.string.update_download_failed_message)
            .setCancelable(!updateInfo.requireUpdate)
            .setPositiveButton(R.string.retry) { _, _ ->
                beginRequiredInAppUpdate(updateInfo)
            }

        if (updateInfo.requireUpdate) {
            builder.setNegativeButton(R.string.exit) { _, _ -> exitApp() }
        } else {
            builder.setNegativeButton(R.string.not_now, null)
        }

        builder
            .setOnDismissListener { isUpdateDialogShowing = false }
            .show()
    }

    private fun installDownloadedApk(apkFile: File) {
        val apkUriResult = runCatching {
            // FileProvider needs this authority to match a provider declared for the app. It
            // throws when the file lies outside that provider's configured paths.
            FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        }

        // Without a content URI nothing can be installed. The toast is shown and a fresh check is
        // allowed next resume.
        if (apkUriResult.isFailure) {
            Toast.makeText(this, getString(R.string.installer_failed_open), Toast.LENGTH_LONG).show()
            checkedUpdateThisSession = false
            return
        }

        val apkUri = apkUriResult.getOrNull()
        // ACTION_INSTALL_PACKAGE is tried first. The read grant lets the installer open the
        // content URI.
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = apkUri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }

        // Plain ACTION_VIEW with the APK MIME type, used when no activity handles the install
        // action.
        val fallbackIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The || short-circuits, so the fallback is started only when the first intent throws
        // ActivityNotFoundException.
        val installerStarted = startActivitySafely(installIntent, R.string.installer_opened) ||
            startActivitySafely(fallbackIntent, R.string.installer_opened)

        if (!installerStarted) {
            Toast.makeText(this, getString(R.string.installer_failed_open), Toast.LENGTH_LONG).show()
            checkedUpdateThisSession = false
        }
    }

    private fun connectToPlaybackService() {
        // The token addresses PlaybackService's session. buildAsync connects without blocking the
        // main thread.
        val token = SessionToken(
            this,
            ComponentName(this, PlaybackService::class.java)
        )
        controllerFuture = MediaController.Builder(this, token).buildAsync()
        // The listener runs on the main executor, so it can touch views directly.
        controllerFuture.addListener(
            {
                runCatching { controllerFuture.get() }
                    .onSuccess { mediaController ->
                        controller = mediaController
                        playerControls.setPlayer(mediaController)
                        attachControllerListener(mediaController)
                        bindPlaylistIfReady(forceReplace = false)
                        syncUiFromController(mediaController)
                    }
                    .onFailure { error ->
                        statusText.text = getString(R.string.failed_connect)
                        Toast.makeText(this, error.message ?: getString(R.string.failed_connect), Toast.LENGTH_LONG).show()
                    }
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun attachControllerListener(mediaController: MediaController) {
        // Any earlier listener is removed first, so callbacks are not delivered twice.
        controllerListener?.let(mediaController::removeListener)
        // Item changes, playback-state changes and play/pause changes all re-run the same UI sync.
        val listener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                syncUiFromController(mediaController)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                syncUiFromController(mediaController)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                syncUiFromController(mediaController)
            }
        }
        controllerListener = listener
        mediaController.addListener(listener)
    }

    private fun loadStreams(forceReplace: Boolean, showRemoteUpdatedMessage: Boolean = false) {
        lifecycleScope.launch {
            setLoading(true)
            // Clears online statuses so every station on the visible page is probed again after
            // the load.
            streamOnlineStatuses.clear()
            if (::adapter.isInitialized) {
                adapter.setStreamOnlineStatuses(emptyMap())
            }
            // Exceptions from the remote refresh or the local load both end in onFailure. Previous
            // streams then stay in place.
            runCatching {
                val remoteUpdated = stationSyncClient.refreshFromRemoteIfChanged()
                Pair(remoteUpdated, repository.loadPlayableStreams())
            }.onSuccess { (remoteUpdated, loadedStreams) ->
                streams = loadedStreams
                // The list is refiltered before the player is bound, so both use the same station
                // list.
                applyStationFilter()
                // With no stations, the controller's items are cleared and placeholders are shown.
                // bindPlaylistIfReady also returns early on an empty list.
                if (streams.isEmpty()) {
                    controller?.clearMediaItems()
                    nowPlayingTitle.text = getString(R.string.nothing_selected)
                    nowPlayingGroup.text = getString(R.string.no_streams)
                    statusText.text = getString(R.string.no_streams)
                } else {
                    // The playlist is rebuilt when the caller forced it or the remote list
                    // changed. Otherwise it is rebuilt only if the controller's items differ.
                    bindPlaylistIfReady(forceReplace = forceReplace || remoteUpdated)
                    // The toast appears when the poll asked for it or when this call itself saw a
                    // remote change.
                    if (showRemoteUpdatedMessage || remoteUpdated) {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.station_sync_remote_updated),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // A forced or remote-triggered load reports "reloaded". A plain first load
                    // reports "ready" with the count, for example 12 stations plus the ready
                    // suffix.
                    val suffix = when {
                        forceReplace -> getString(R.string.reloaded_suffix)
                        remoteUpdated -> getString(R.string.reloaded_suffix)
                        else -> getString(R.string.ready_suffix)
                    }
                    statusText.text = getString(R.string.loaded_count, streams.size, suffix)
                }
            }.onFailure { error ->
                statusText.text = getString(R.string.failed_load)
                Toast.makeText(this@MainActivity, error.message ?: getString(R.string.failed_load), Toast.LENGTH_LONG).show()
            }
            // Runs after both branches, so the buttons are enabled again even when the load
            // failed.
            setLoading(false)
        }
    }

    private fun applyStationFilter(resetPageOnQueryChange: Boolean = true) {
        // Returns until the search box and adapter exist.
        if (!::stationSearchInput.isInitialized || !::adapter.isInitialized) return

        val query = stationSearchInput.text?.toString()?.trim().orEmpty()
        // The page resets only when the query text changed since the last pass. Pagination buttons
        // pass false to keep their page.
        if (resetPageOnQueryChange && query != lastStationSearchQuery) {
            currentStationPage = 0
            lastStationSearchQuery = query
        }

        val filteredStreams = if (query.isBlank()) {
            streams
        } else {
            streams.filter { stream -> matchesSearch(stream, query) }
        }
        val totalFilteredStations = filteredStreams.size
        val pageCount = getPageCount(totalFilteredStations)
        // Clamps the page to the pages that exist. With 23 matches there are 3 pages, so a stored
        // page of 5 becomes 2. Zero matches give one page, so the page becomes 0.
        currentStationPage = currentStationPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0))

        // Page 2 starts at index 20. Dropping 20 of 23 and taking 10 leaves the last 3 stations.
        val startIndex = currentStationPage * PAGE_SIZE
        val pageStreams = if (startIndex < totalFilteredStations) {
            filteredStreams.drop(startIndex).take(PAGE_SIZE)
        } else {
            emptyList()
        }

        adapter.submitList(pageStreams)
        // Only stations on the visible page are probed.
        checkVisibleStationStatuses(pageStreams)
        // The no-results message appears only when stations exist, a query is entered and nothing
        // matched. An empty station list shows no such message here.
        noSearchResultsText.visibility = if (streams.isNotEmpty() && query.isNotBlank() && filteredStreams.isEmpty()) View.VISIBLE else View.GONE
        updateStationPagination(totalFilteredStations, pageCount)
        // Re-syncs so the playing station's row is highlighted on the new page.
        controller?.let { syncUiFromController(it) }
    }

    private fun checkVisibleStationStatuses(pageStreams: List<StreamItem>) {
        if (!::adapter.isInitialized) return
        val streamsNeedingCheck = pageStreams
            .filter { stream -> !streamOnlineStatuses.containsKey(stream.url) }
        if (streamsNeedingCheck.isNotEmpty()) {
            // Mark as pending (null) so the adapter can show a checking state.
            streamsNeedingCheck.forEach { stream -> streamOnlineStatuses[stream.url] = null }
            adapter.setStreamOnlineStatuses(streamOnlineStatuses)
        }
        streamsNeedingCheck
            .forEach { stream ->
                lifecycleScope.launch {
                    val isOnline = withContext(Dispatchers.IO) {
                        isStreamOnline(stream.url)
                    }
                    streamOnlineStatuses[stream.url] = isOnline
                    adapter.setStreamOnlineStatuses(streamOnlineStatuses)
                }
            }
    }

    private fun isStreamOnline(url: String): Boolean {
        return runCatching {
            // Any exception gives false. This covers a malformed URL, a non-HTTP scheme that fails
            // the cast, or a timeout.
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 6_000
                connection.readTimeout = 6_000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", "RadioDeckApp/1.0")
                connection.setRequestProperty("Icy-MetaData", "1")
                // Ask for a single byte only; the status code is all that matters.
                connection.setRequestProperty("Range", "bytes=0-0")
                connection.connect()
                // Any status from 200 to 399 counts as online. That includes 206 for the byte
                // range, or 200 from a server that ignores Range.
                connection.responseCode in 200..399
            } finally {
                // disconnect runs in finally, so the connection is released even when reading the
                // response code throws.
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    private fun updateStationPagination(totalFilteredStations: Int, pageCount: Int) {
        if (!::stationPaginationText.isInitialized) return
        // No matches shows the empty text and disables both buttons. Page index 1 of 3 with 23
        // stations passes 2, 3 and 23 to the status string.
        stationPaginationText.text = if (totalFilteredStations == 0) {
            getString(R.string.pagination_empty)
        } else {
            getString(R.string.pagination_status, currentStationPage + 1, pageCount, totalFilteredStations)
        }
        previousStationPageButton.isEnabled = totalFilteredStations > 0 && currentStationPage > 0
        nextStationPageButton.isEnabled = totalFilteredStations > 0 && currentStationPage < pageCount - 1
    }

    private fun getPageCount(totalItems: Int): Int {
        // Ceiling division with a floor of one page. 10 items give 1 page, 11 give 2, and 0 give
        // 1, so the clamp range in applyStationFilter stays valid.
        return if (totalItems <= 0) 1 else ((totalItems - 1) / PAGE_SIZE) + 1
    }

    private fun matchesSearch(stream: StreamItem, query: String): Boolean {
        // Title, group and URL are joined and lowercased with Locale.ROOT, so matching does not
        // depend on the device language's case rules.
        val searchableText = listOf(stream.title, stream.group, stream.url)
            .joinToString(" ")
            .lowercase(Locale.ROOT)

        // Every whitespace-separated term must appear somewhere as a substring. For example, "jazz
        // fm" matches a station titled "Smooth Jazz" in group "FM Hits".
        return query.lowercase(Locale.ROOT)
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .all { term -> searchableText.contains(term) }
    }

    private fun bindPlaylistIfReady(forceReplace: Boolean) {
        // Needs both a controller and loaded streams. Whichever becomes ready last performs the
        // bind.
        val mediaController = controller ?: return
        if (streams.isEmpty()) return
        // If the controller already holds the same items in the same order, only the UI is
        // refreshed and playback is left alone.
        val shouldReplace = forceReplace || !controllerPlaylistMatches(mediaController)
        if (!shouldReplace) {
            syncUiFromController(mediaController)
            return
        }

        val currentMediaId = mediaController.currentMediaItem?.mediaId
        // Keeps the current station by matching its mediaId to a URL in the new list, otherwise
        // index 0. If the playing URL is now fifth, playback continues at index 4.
        val currentIndex = streams.indexOfFirst { it.url == currentMediaId }.takeIf { it >= 0 } ?: 0
        // Keeps playing after the swap when the player was playing or was set to play once ready.
        val keepPlaying = mediaController.isPlaying || mediaController.playWhenReady

        // TIME_UNSET starts the chosen item at its default position.
        mediaController.setMediaItems(streams.map { it.toMediaItem() }, currentIndex, androidx.media3.common.C.TIME_UNSET)
        mediaController.prepare()
        mediaController.playWhenReady = keepPlaying
        syncUiFromController(mediaController)
    }

    private fun controllerPlaylistMatches(mediaController: MediaController): Boolean {
        // Compares the item count first, then each mediaId against the URL at the same index. Any
        // difference in order counts as a mismatch.
        if (mediaController.mediaItemCount != streams.size) return false
        return streams.indices.all { idx -> mediaController.getMediaItemAt(idx).mediaId == streams[idx].url }
    }

    private fun playStream(stream: StreamItem) {
        val mediaController = controller ?: return
        // Looks up the tapped station in the full list. A URL that is no longer present leaves
        // playback unchanged.
        val idx = streams.indexOfFirst { it.url == stream.url }
        if (idx !in streams.indices) return
        // Binding first makes sure idx refers to the same station in the controller's list. This
        // does nothing when the lists already match.
        bindPlaylistIfReady(forceReplace = false)
        mediaController.seekToDefaultPosition(idx)
        mediaController.prepare()
        mediaController.playWhenReady = true
        syncUiFromController(mediaController)
    }

    private fun syncUiFromController(mediaController: MediaController) {
        val idx = mediaController.currentMediaItemIndex
        // The metadata artist field is shown as the station group.
        val title = mediaController.currentMediaItem?.mediaMetadata?.title?.toString().orEmpty()
        val group = mediaController.currentMediaItem?.mediaMetadata?.artist?.toString().orEmpty()

        // Highlights the row whose URL equals the current mediaId. A null clears the highlight.
        adapter.setSelectedUrl(mediaController.currentMediaItem?.mediaId)

        if (title.isNotBlank()) {
            nowPlayingTitle.text = title
            nowPlayingGroup.text = group.ifBlank { getString(R.string.group_placeholder) }
        } else if (streams.isNotEmpty()) {
            val stream = streams.getOrNull(idx.coerceAtLeast(0)) ?: streams.first()
            nowPlayingTitle.text = stream.title
            nowPlayingGroup.text = stream.group
        } else {
            nowPlayingTitle.text = getString(R.string.nothing_selected)
            nowPlayingGroup.text = getString(R.string.group_placeholder)
        }

        when {
            mediaController.isPlaying -> statusText.text = getString(R.string.status_playing)
            mediaController.playbackState == Player.STATE_BUFFERING -> statusText.text = getString(R.string.status_buffering)
            mediaController.playbackState == Player.STATE_READY && mediaController.playWhenReady -> statusText.text = getString(R.string.status_ready_playing)
            else -> statusText.text = getString(R.string.tap_to_play)
        }
    }

    private fun updatePermissionStatus() {
        // Battery and data-saver lines reflect the current state. The network and notice lines are
        // always the same text.
        val lines = mutableListOf<String>()
        lines += if (isBatteryUnrestricted()) {
            getString(R.string.battery_unrestricted_on)
        } else {
            getString(R.string.battery_unrestricted_off)
        }
        lines += getBackgroundDataStatusText()
        lines += getString(R.string.network_permission_ready)
        lines += getString(R.string.permission_popup_notice)
        permissionStatusText.text = lines.joinToString("\n")
    }

    private fun maybeShowPermissionDialogs() {
        if (isPermissionDialogShowing || isFinishing) return

        // At most one prompt per call, battery first. Because this branch returns, the
        // background-data prompt waits for a later call, such as the next resume.
        if (!isBatteryUnrestricted() && !promptedBatteryThisSession) {
            promptedBatteryThisSession = true
            showPermissionDialog(
                title = R.string.battery_prompt_title,
                message = R.string.battery_prompt_message,
                positiveText = R.string.allow_now,
                negativeText = R.string.not_now,
            ) { requestBatteryOptimizationExemption() }
            return
        }

        // The session flag is set before showing, so each prompt appears at most once for this
        // activity.
        if (shouldPromptBackgroundData() && !promptedBackgroundDataThisSession) {
            promptedBackgroundDataThisSession = true
            showPermissionDialog(
                title = R.string.background_data_prompt_title,
                message = R.string.background_data_prompt_message,
                positiveText = R.string.open_settings,
                negativeText = R.string.not_now,
            ) { openBackgroundDataSettings() }
        }
    }

    private fun showPermissionDialog(
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positiveText: Int,
        @StringRes negativeText: Int,
        onPositiveClick: () -> Unit,
    ) {
        // Cleared by the dismiss listener, which also runs after either button closes the dialog.
        isPermissionDialogShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(positiveText) { _, _ -> onPositiveClick() }
            .setNegativeButton(negativeText, null)
            .setOnDismissListener { isPermissionDialogShowing = false }
            .show()
    }

    private fun shouldPromptBackgroundData(): Boolean {
        // Data Saver exists from API 24. Only the enabled status, meaning the app is not exempt,
        // triggers the prompt.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    private fun isBatteryUnrestricted(): Boolean {
        val powerManager = getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as restricted, so the battery prompt is still offered.
        return powerManager?.isIgnoringBatteryOptimizations(packageName) ?: false
    }

    private fun getBackgroundDataStatusText(): String {
        return when (getRestrictBackgroundStatus()) {
            // Exempt or Data Saver off both count as unrestricted. The -1 from
            // getRestrictBackgroundStatus falls to unknown.
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED,
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> getString(R.string.background_data_unrestricted)
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> getString(R.string.background_data_data_saver)
            else -> getString(R.string.background_data_unknown)
        }
    }

    private fun getRestrictBackgroundStatus(): Int {
        // -1 is returned below API 24 or without a ConnectivityManager. It matches none of the
        // three status constants.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return -1
        val cm = getSystemService(ConnectivityManager::class.java) ?: return -1
        return cm.restrictBackgroundStatus
    }


    private fun requestBatteryOptimizationExemption() {
        // Already exempt: only a toast is shown and no system screen opens.
        if (isBatteryUnrestricted()) {
            Toast.makeText(this, getString(R.string.battery_already_unrestricted), Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivitySafely(intent, R.string.battery_request_opened)
    }

    private fun openBackgroundDataSettings() {
        // First tries the platform's per-app data-saver exemption screen, then this app's details
        // page if no activity handles it.
        val primaryIntent = Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS").apply {
            data = Uri.parse("package:$packageName")
        }
        val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
        }
        val opened = startActivitySafely(primaryIntent, R.string.background_data_settings_opened)
        if (!opened) {
            startActivitySafely(fallbackIntent, R.string.app_settings_opened)
        }
    }

    private fun startActivitySafely(intent: Intent, @StringRes successMessage: Int): Boolean {
        // Only ActivityNotFoundException is caught. It turns into a "not available" toast and a
        // false result, which callers use to choose fallbacks or reset flags.
        return try {
            startActivity(intent)
            Toast.makeText(this, getString(successMessage), Toast.LENGTH_SHORT).show()
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.settings_not_available), Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun setLoading(isLoading: Boolean) {
        loadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        // Refresh, exit and admin are disabled during a load. adminButton is checked because
        // setLoading can run from any loadStreams call.
        refreshButton.isEnabled = !isLoading
        exitButton.isEnabled = !isLoading
        if (::adminButton.isInitialized) {
            adminButton.isEnabled = !isLoading
        }
        // Only the start of a load sets status text. The caller writes the final status.
        if (isLoading) {
            statusText.text = getString(R.string.loading_streams)
        }
    }

    private fun exitApp() {
        hideUpdateDownloadDialog()
        // Stops and clears the controller before telling the service to exit.
        controller?.run {
            stop()
            clearMediaItems()
        }
        startService(Intent(this, PlaybackService::class.java).setAction(PlaybackService.ACTION_EXIT))
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity.
        finishAffinity()
    }

    override fun onDestroy() {
        // The poll is cancelled and the dialog dropped first. The listener is removed before the
        // controller is released, and the control view lets go of its player.
        stationAutoSyncJob?.cancel()
        stationAutoSyncJob = null
        hideUpdateDownloadDialog()
        controller?.let { mediaController ->
            controllerListener?.let(mediaController::removeListener)
        }
        stopAudioOutputWatcher()
        playerControls.setPlayer(null)
        // releaseFuture releases a connected controller or cancels a connection still pending.
        MediaController.releaseFuture(controllerFuture)
        controller = null
        controllerListener = null
        super.onDestroy()
    }
}
