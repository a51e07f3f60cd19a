/*
 * Gates station management behind an admin login, then lets the signed-in admin page through, add,
 * edit, enable, delete and reset station records held by StreamRepository. Every change is written
 * to the repository first and then pushed to a remote store through StationSyncClient on the IO
 * dispatcher. The session token lives both in adminSessionToken and inside the sync client, and
 * every path that ends the session clears both before returning to the login view. Station rows
 * are shown ten per page, and each enabled row on the current page gets a listener count fetched
 * in the background and cached by station id.
 */
package com.example.icecastplayer

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdminActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any click handler can run; every handler below assumes these are
     * set.
     */
    private lateinit var repository: StreamRepository
    internal lateinit var stationSyncClient: StationSyncClient
    internal lateinit var adminApiClient: AdminApiClient

    private lateinit var loginContainer: View
    private lateinit var adminContainer: View
    private lateinit var usernameInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var loginButton: MaterialButton
    private lateinit var closeLoginButton: MaterialButton
    private lateinit var logoutButton: MaterialButton
    private lateinit var changePasswordButton: MaterialButton
    private lateinit var addStationButton: MaterialButton
    private lateinit var resetStationsButton: MaterialButton
    private lateinit var syncStationsButton: MaterialButton
    /**
     * Nullable, unlike the other views; updateSyncStatus writes to it with a safe call, so while
     * it is null, status updates do nothing.
     */
    private var stationSyncStatusText: TextView? = null
    private lateinit var adminStationList: RecyclerView
    private lateinit var emptyStationsText: TextView
    private lateinit var adminPaginationText: TextView
    private lateinit var adminPreviousPageButton: MaterialButton
    private lateinit var adminNextPageButton: MaterialButton

    private lateinit var stationAdapter: AdminStationAdapter

    /**
     * The full list from the last repository load; each page shown is a slice of it.
     */
    private var stationRecords: List<ManagedStation> = emptyList()
    /**
     * Null whenever logged out; kept in step with the token given to stationSyncClient.
     */
    private var adminSessionToken: String? = null
    /**
     * Keyed by station id, holding a real count or one of the negative sentinels from the
     * companion object. If a key is present, no new fetch starts for that station, so removing a
     * key is how callers force a refetch.
     */
    private val listenerCounts = mutableMapOf<String, Int>()
    /**
     * Holds the newest fetch job per station id, so a finished fetch can tell whether a later one
     * has replaced it.
     */
    private val listenerCountJobs = mutableMapOf<String, Job>()
    /**
     * Zero-based; renderStationPage clamps it into the valid range after the list changes size.
     */
    private var currentStationPage = 0

    /**
     * Fetches per-station listener counts for the admin list.
     */
    internal val listenerStatsFetcher = ListenerStatsFetcher()

    /**
     * The repository must exist before the sync client, because the client is built from it. The
     * activity always opens on the login view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With true, content is laid out inside the system bars rather than drawn behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_admin)

        repository = StreamRepository(this)
        stationSyncClient = StationSyncClient(repository)
        adminApiClient = AdminApiClient()

        loginContainer = findViewById(R.id.loginContainer)
        adminContainer = findViewById(R.id.adminContainer)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        closeLoginButton = findViewById(R.id.closeLoginButton)
        logoutButton = findViewById(R.id.logoutButton)
        changePasswordButton = findViewById(R.id.changePasswordButton)
        addStationButton = findViewById(R.id.addStationButton)
        resetStationsButton = findViewById(R.id.resetStationsButton)
        syncStationsButton = findViewById(R.id.syncStationsButton)
        stationSyncStatusText = findViewById(R.id.stationSyncStatusText)
        adminStationList = findViewById(R.id.adminStationList)
        emptyStationsText = findViewById(R.id.emptyStationsText)
        adminPaginationText = findViewById(R.id.adminPaginationText)
        adminPreviousPageButton = findViewById(R.id.adminPreviousPageButton)
        adminNextPageButton = findViewById(R.id.adminNextPageButton)

        // Row actions from the adapter go to the editor, the delete confirmation and the enable
        // toggle.
        stationAdapter = AdminStationAdapter(
            onEdit = { station -> showStationEditor(station) },
            onDelete = { station -> confirmDelete(station) },
            onEnabledChanged = { station, enabled -> updateStationStatus(station, enabled) }
        )
        adminStationList.layoutManager = LinearLayoutManager(this)
        adminStationList.adapter = stationAdapter
        adminStationList.isNestedScrollingEnabled = false

        loginButton.setOnClickListener { tryLogin() }
        closeLoginButton.setOnClickListener { finish() }
        logoutButton.setOnClickListener { logout() }
        changePasswordButton.setOnClickListener { showChangePasswordDialog() }
        addStationButton.setOnClickListener { showStationEditor(null) }
        resetStationsButton.setOnClickListener { confirmResetStations() }
        syncStationsButton.setOnClickListener { syncLocalStationsToDatabase(showSuccessToast = true) }
        // The guard stops the page going below zero; renderStationPage would clamp it anyway.
        adminPreviousPageButton.setOnClickListener {
            if (currentStationPage > 0) {
                currentStationPage--
                renderStationPage()
            }
        }
        // With 25 stations getPageCount gives 3, so Next works only from page index 0 or 1.
        adminNextPageButton.setOnClickListener {
            val pageCount = getPageCount(stationRecords.size)
            if (currentStationPage < pageCount - 1) {
                currentStationPage++
                renderStationPage()
            }
        }

        // Nothing is read from savedInstanceState, so a recreated activity asks for the login
        // again.
        showLogin()
    }

    private fun tryLogin() {
        // The username is trimmed but the password is not, so spaces inside a password are kept as
        // typed.
        val username = usernameInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()

        // isBlank also rejects a password made only of spaces.
        if (username.isBlank() || password.isBlank()) {
            Toast.makeText(this, getString(R.string.admin_login_required), Toast.LENGTH_LONG).show()
            return
        }

        if (!adminApiClient.isConfigured()) {
            Toast.makeText(this, getString(R.string.admin_api_not_configured), Toast.LENGTH_LONG).show()
            return
        }

        // Disabled until the request returns, so a second tap cannot start a parallel login; it is
        // re-enabled whatever the result.
        loginButton.isEnabled = false

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                adminApiClient.login(username, password)
            }

            loginButton.isEnabled = true
            // The password field is cleared after every attempt; the username is cleared only on
            // success, so a failed attempt keeps it for a retry.
            passwordInput.text?.clear()

            when (result) {
                is AdminApiClient.LoginResult.Success -> {
                    usernameInput.text?.clear()
                    adminSessionToken = result.token
                    // The sync client needs the same token, or later pushes come back as
                    // NotAuthenticated.
                    stationSyncClient.setAdminSessionToken(result.token)
                    showAdmin()
                }
                is AdminApiClient.LoginResult.Failed -> {
                    Toast.makeText(this@AdminActivity, result.message, Toast.LENGTH_LONG).show()
                }
                AdminApiClient.LoginResult.NotConfigured -> {
                    Toast.makeText(this@AdminActivity, getString(R.string.admin_api_not_configured), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showLogin() {
        loginContainer.visibility = View.VISIBLE
        adminContainer.visibility = View.GONE
        usernameInput.text?.clear()
        passwordInput.text?.clear()
    }

    /**
     * Local state is cleared and the login view shown before the server call. The user is logged
     * out on this device even if that call fails, and its result is ignored.
     */
    private fun logout() {
        val currentToken = adminSessionToken
        adminSessionToken = null
        stationSyncClient.setAdminSessionToken(null)
        showLogin()

        // No server logout is sent if there was no token to revoke.
        if (!currentToken.isNullOrBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                adminApiClient.logout(currentToken)
            }
        }
    }

    private fun showChangePasswordDialog() {
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px of side padding and 20 px at
        // the top.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val passwordContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
        }

        val newPasswordLayout = TextInputLayout(this).apply {
            hint = getString(R.string.admin_new_password)
            endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
        val newPasswordInput = TextInputEditText(newPasswordLayout.context).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        newPasswordLayout.addView(newPasswordInput)

        val confirmPasswordLayout = TextInputLayout(this).apply {
            hint = getString(R.string.admin_confirm_password)
            endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
        val confirmPasswordInput = TextInputEditText(confirmPasswordLayout.context).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        confirmPasswordLayout.addView(confirmPasswordInput)

        // Six-digit authenticator-app code, required for every password change.
        val totpLayout = TextInputLayout(this).apply {
            hint = getString(R.string.admin_authenticator_code)
            helperText = getString(R.string.admin_authenticator_help)
        }
        val totpInput = TextInputEditText(totpLayout.context).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER
            // The filter only caps typing at six characters; the regex check below still requires
            // exactly six digits.
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        totpLayout.addView(totpInput)

        passwordContainer.addView(newPasswordLayout)
        passwordContainer.addView(confirmPasswordLayout)
        passwordContainer.addView(totpLayout)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.admin_change_password)
            .setView(passwordContainer)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()

        // getButton returns the button only after the dialog is shown. Replacing its click
        // listener here also stops the default auto-dismiss, so the dialog stays open when
        // validation fails.
        dialog.setOnShowListener {
            val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.setOnClickListener {
                // Clears errors from the previous attempt before the fields are checked again.
                newPasswordLayout.error = null
                confirmPasswordLayout.error = null
                totpLayout.error = null

                val newPassword = newPasswordInput.text?.toString().orEmpty()
                val confirmPassword = confirmPasswordInput.text?.toString().orEmpty()
                val totpCode = totpInput.text?.toString()?.trim().orEmpty()
                var hasError = false

                // All three checks run without stopping early, so every invalid field shows its
                // error at once.
                if (newPassword.length < MIN_ADMIN_PASSWORD_LENGTH) {
                    newPasswordLayout.error = getString(R.string.admin_password_too_short, MIN_ADMIN_PASSWORD_LENGTH)
                    hasError = true
                }
                if (newPassword != confirmPassword) {
                    confirmPasswordLayout.error = getString(R.string.admin_password_mismatch)
                    hasError = true
                }
                // "012345" passes; "12345" and "12a456" fail.
                if (!totpCode.matches(Regex("\\d{6}"))) {
                    totpLayout.error = getString(R.string.admin_authenticator_invalid_format)
                    hasError = true
                }

                if (hasError) return@setOnClickListener

                // The session can end while the dialog is open, for example through a failed sync,
                // so the token is read again at click time.
                val token = adminSessionToken
                if (token.isNullOrBlank()) {
                    dialog.dismiss()
                    handleSessionExpired()
                    return@setOnClickListener
                }

                saveButton.isEnabled = false

                lifecycleScope.launch {
                    val result = withContext(Dispatchers.IO) {
                        adminApiClient.changePassword(token, newPassword, totpCode)
                    }

                    saveButton.isEnabled = true

                    // On Failed or NotConfigured the dialog stays open with the entered values, so
                    // the user can retry.
                    when (result) {
                        AdminApiClient.ChangePasswordResult.Success -> {
                            dialog.dismiss()
                            Toast.makeText(this@AdminActivity, getString(R.string.admin_password_changed), Toast.LENGTH_LONG).show()
                        }
                        is AdminApiClient.ChangePasswordResult.Failed -> {
                            Toast.makeText(this@AdminActivity, result.message, Toast.LENGTH_LONG).show()
                        }
                        AdminApiClient.ChangePasswordResult.NotAuthenticated -> {
                            dialog.dismiss()
                            handleSessionExpired()
                        }
                        AdminApiClient.ChangePasswordResult.NotConfigured -> {
                            Toast.makeText(this@AdminActivity, getString(R.string.admin_api_not_configured), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

        dialog.show()
    }

    /**
     * Shared by sync results and the password change whenever the server reports NotAuthenticated.
     * It clears the same state as logout, but it does not call the server.
     */
    internal fun handleSessionExpired() {
        adminSessionToken = null
        stationSyncClient.setAdminSessionToken(null)
        showLogin()
        Toast.makeText(this, getString(R.string.admin_session_expired), Toast.LENGTH_LONG).show()
    }

    /**
     * Shows the status text at once, then asks the sync client to refresh from the remote store.
     * The list is reloaded from the repository only after that refresh returns, so any remote
     * changes are included.
     */
    private fun showAdmin() {
        loginContainer.visibility = View.GONE
        adminContainer.visibility = View.VISIBLE

        updateSyncStatus(getInitialSyncStatusText())

        lifecycleScope.launch {
            val remoteUpdated = withContext(Dispatchers.IO) {
                stationSyncClient.refreshFromRemoteIfChanged()
            }

            if (remoteUpdated) {
                Toast.makeText(
                    this@AdminActivity,
                    getString(R.string.station_sync_remote_updated),
                    Toast.LENGTH_SHORT
                ).show()
            }

            refreshStationList(keepCurrentPage = true)
            updateSyncStatus(getInitialSyncStatusText())
        }
    }

    /**
     * keepCurrentPage false sends the view back to page 0, as after adding a station or a reset.
     */
    private fun refreshStationList(keepCurrentPage: Boolean = true) {
        stationRecords = repository.loadStationRecords()
        if (!keepCurrentPage) {
            currentStationPage = 0
        }
        renderStationPage()
    }

    /**
     * With 21 stations there are 3 pages. If the page index was 3, it is clamped to 2, startIndex
     * becomes 20 and the page holds one station. With no stations there is one page, so the index
     * is clamped to 0.
     */
    private fun renderStationPage() {
        val totalStations = stationRecords.size
        val pageCount = getPageCount(totalStations)
        currentStationPage = currentStationPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0))

        val startIndex = currentStationPage * PAGE_SIZE
        // Guards against a start past the end, which leaves the page empty.
        val pageStations = if (startIndex < totalStations) {
            stationRecords.drop(startIndex).take(PAGE_SIZE)
        } else {
            emptyList()
        }

        stationAdapter.submitList(pageStations)
        // Cached counts are shown first, so rows already fetched appear at once while missing ones
        // are requested.
        stationAdapter.setListenerCounts(listenerCounts)
        refreshListenerCountsForPage(pageStations)

        emptyStationsText.visibility = if (totalStations == 0) View.VISIBLE else View.GONE
        adminPaginationText.text = if (totalStations == 0) {
            getString(R.string.pagination_empty)
        } else {
            getString(
                R.string.pagination_status,
                currentStationPage + 1,
                pageCount,
                totalStations
            )
        }
        // Both buttons are disabled on an empty list, even though a single empty page is still
        // shown.
        adminPreviousPageButton.isEnabled = totalStations > 0 && currentStationPage > 0
        adminNextPageButton.isEnabled = totalStations > 0 && currentStationPage < pageCount - 1
    }

    /**
     * Only enabled stations with no cache entry are fetched. They are marked as loading before any
     * request starts, so a re-render in the meantime does not start a second fetch for them.
     */
    private fun refreshListenerCountsForPage(pageStations: List<ManagedStation>) {
        val enabledStations = pageStations.filter { station ->
            station.enabled && !listenerCounts.containsKey(station.id)
        }

        if (enabledStations.isEmpty()) return

        enabledStations.forEach { station ->
            listenerCounts[station.id] = LISTENER_COUNT_LOADING
        }
        stationAdapter.setListenerCounts(listenerCounts)

        // Storing the new job replaces any earlier one for the same id, so the earlier job's
        // result fails the check below and is dropped.
        enabledStations.forEach { station ->
            listenerCountJobs[station.id] = lifecycleScope.launch {
                val listenerCount = withContext(Dispatchers.IO) {
                    listenerStatsFetcher.fetchListenerCount(station)
                }
                // This runs on the main thread after withContext, so the shared map is only
                // written from the main thread. A null result is stored as UNAVAILABLE and stays
                // cached, so that station is not retried until its entry is removed. A result
                // whose fetch a newer one replaced, after an edit, toggle or reset, is dropped.
                if (listenerCountJobs[station.id] != coroutineContext.job) return@launch
                listenerCounts[station.id] = listenerCount ?: LISTENER_COUNT_UNAVAILABLE
                stationAdapter.setListenerCounts(listenerCounts)
            }
        }
    }

    /**
     * Rounds up: 10 items give 1 page and 11 give 2. Zero items still give 1, so the pager always
     * has a page to show.
     */
    private fun getPageCount(totalItems: Int): Int {
        if (totalItems <= 0) return 1
        return ((totalItems - 1) / PAGE_SIZE) + 1
    }

    /**
     * Saves the toggle locally and drops the cached count, so a station that was just enabled gets
     * a fresh fetch when the page is drawn again. It then pushes to the remote without a success
     * toast.
     */
    private fun updateStationStatus(station: ManagedStation, enabled: Boolean) {
        repository.upsertStation(station.copy(enabled = enabled))
        listenerCounts.remove(station.id)
        refreshStationList(keepCurrentPage = true)
        Toast.makeText(
            this,
            getString(if (enabled) R.string.station_enabled else R.string.station_disabled),
            Toast.LENGTH_SHORT
        ).show()
        syncLocalStationsToDatabase(showSuccessToast = false)
    }

    /**
     * Adds a station when existingStation is null and edits it otherwise; the fields start from
     * the existing values or blanks.
     */
    private fun showStationEditor(existingStation: ManagedStation?) {
        val padding = (20 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
        }

        val nameLayout = TextInputLayout(this).apply {
            hint = getString(R.string.station_name_hint)
        }
        val nameInput = TextInputEditText(nameLayout.context).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setText(existingStation?.label.orEmpty())
        }
        nameLayout.addView(nameInput)

        val urlLayout = TextInputLayout(this).apply {
            hint = getString(R.string.station_url_hint)
            helperText = getString(R.string.station_url_helper)
        }
        val urlInput = TextInputEditText(urlLayout.context).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(existingStation?.url.orEmpty())
        }
        urlLayout.addView(urlInput)

        val isM3uSwitch = MaterialSwitch(this).apply {
            text = getString(R.string.station_type_m3u)
            // Only the type "m3u" turns the switch on; a new station starts as a plain stream.
            isChecked = existingStation?.type == "m3u"
            setPadding(0, padding / 2, 0, 0)
        }
        val enabledSwitch = MaterialSwitch(this).apply {
            text = getString(R.string.station_enabled_switch)
            // A new station starts enabled.
            isChecked = existingStation?.enabled ?: true
            setPadding(0, padding / 2, 0, 0)
        }

        container.addView(nameLayout)
        container.addView(urlLayout)
        container.addView(isM3uSwitch)
        container.addView(enabledSwitch)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(if (existingStation == null) R.string.add_station else R.string.edit_station)
            .setView(container)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()

        dialog.setOnShowListener {
            val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            saveButton.setOnClickListener {
                nameLayout.error = null
                urlLayout.error = null

                val newName = nameInput.text?.toString()?.trim().orEmpty()
                val newUrl = urlInput.text?.toString()?.trim().orEmpty()
                var hasError = false

                if (newName.isBlank()) {
                    nameLayout.error = getString(R.string.station_name_required)
                    hasError = true
                }
                if (!isValidStreamUrl(newUrl)) {
                    urlLayout.error = getString(R.string.station_url_required)
                    hasError = true
                }

                if (hasError) return@setOnClickListener

                // Reusing the existing id makes the upsert replace that record; a new station gets
                // a random UUID.
                val stationToSave = ManagedStation(
                    id = existingStation?.id ?: UUID.randomUUID().toString(),
                    label = newName,
                    type = if (isM3uSwitch.isChecked) "m3u" else "stream",
                    url = newUrl,
                    enabled = enabledSwitch.isChecked
                )

                // The local save happens before the sync, so a failed push still leaves the change
                // on this device.
                repository.upsertStation(stationToSave)
                listenerCounts.remove(stationToSave.id)
                // An edit stays on the current page; a new station sends the view back to page 0.
                refreshStationList(keepCurrentPage = existingStation != null)
                Toast.makeText(this, getString(R.string.station_saved), Toast.LENGTH_SHORT).show()
                syncLocalStationsToDatabase(showSuccessToast = true)
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    /**
     * Deletes only after confirmation, then drops the station's cached count and pushes the
     * change.
     */
    private fun confirmDelete(station: ManagedStation) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_station_title)
            .setMessage(getString(R.string.delete_station_message, station.label))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                repository.deleteStation(station.id)
                listenerCounts.remove(station.id)
                refreshStationList(keepCurrentPage = true)
                Toast.makeText(this, getString(R.string.station_deleted), Toast.LENGTH_SHORT).show()
                syncLocalStationsToDatabase(showSuccessToast = true)
            }
            .show()
    }

    private fun confirmResetStations() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.reset_stations_title)
            .setMessage(R.string.reset_stations_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.reset) { _, _ ->
                repository.resetStationRecordsToDefaults()
                // Every cached count is cleared, so all enabled stations on the first page are
                // fetched again.
                listenerCounts.clear()
                refreshStationList(keepCurrentPage = false)
                Toast.makeText(this, getString(R.string.stations_reset), Toast.LENGTH_SHORT).show()
                syncLocalStationsToDatabase(showSuccessToast = true)
            }
            .show()
    }

    /**
     * Returns without doing anything if called before onCreate has set up the client. Otherwise it
     * shows a saving status, disables the sync button and pushes on the IO dispatcher. Each result
     * sets its own status text.
     */
    private fun syncLocalStationsToDatabase(showSuccessToast: Boolean) {
        if (!::stationSyncClient.isInitialized) return

        updateSyncStatus(getString(R.string.station_sync_saving))
        syncStationsButton.isEnabled = false

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                stationSyncClient.pushLocalStationsToRemote()
            }

            syncStationsButton.isEnabled = true

            when (result) {
                is StationSyncClient.SyncResult.Success -> {
                    // Reloads the list from the repository after a successful push, keeping the
                    // current page.
                    refreshStationList(keepCurrentPage = true)
                    updateSyncStatus(getString(R.string.station_sync_success))
                    if (showSuccessToast) {
                        Toast.makeText(this@AdminActivity, getString(R.string.station_sync_success), Toast.LENGTH_SHORT).show()
                    }
                }
                StationSyncClient.SyncResult.NotConfigured -> {
                    updateSyncStatus(getString(R.string.station_sync_not_configured))
                    // NotConfigured tells the user that the change was kept only in local storage.
                    Toast.makeText(this@AdminActivity, getString(R.string.station_sync_saved_local_only), Toast.LENGTH_LONG).show()
                }
                StationSyncClient.SyncResult.NotAuthenticated -> {
                    updateSyncStatus(getString(R.string.station_sync_auth_required))
                    // A rejected push ends the session and returns to the login view.
                    handleSessionExpired()
                }
                StationSyncClient.SyncResult.Failed -> {
                    updateSyncStatus(getString(R.string.station_sync_failed))
                    Toast.makeText(this@AdminActivity, getString(R.string.station_sync_failed), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Shows whether remote sync is set up, before any push has run.
     */
    private fun getInitialSyncStatusText(): String {
        return if (stationSyncClient.isConfigured()) {
            getString(R.string.station_sync_ready)
        } else {
            getString(R.string.station_sync_not_configured)
        }
    }

    private fun updateSyncStatus(message: String) {
        stationSyncStatusText?.text = message
    }

    private fun isValidStreamUrl(url: String): Boolean {
        return url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true)
    }

    companion object {
        /**
         * Negative sentinels stored in listenerCounts next to real counts; the adapter receives
         * them through setListenerCounts.
         */
        private const val LISTENER_COUNT_LOADING = -2
        private const val LISTENER_COUNT_UNAVAILABLE = -1
        /**
         * Also passed into the too-short error text, so the message shows the same minimum.
         */
        private const val MIN_ADMIN_PASSWORD_LENGTH = 6
        /**
         * Rows per page, used for both page slicing and page counting.
         */
        private const val PAGE_SIZE = 10
    }
}
