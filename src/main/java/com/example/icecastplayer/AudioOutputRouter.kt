/*
 * Keeps the user's audio output choice in private SharedPreferences and matches it against the
 * output devices the system reports now. Listing keeps known output types, drops repeated id/type
 * pairs and sorts by type rank, then by label; the resolve and lookup methods query that list
 * again on every call. A manual choice stores id, type and product name so a device can still be
 * matched when its saved id is gone.
 */
package com.example.icecastplayer

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Helper sekcji Audio output.
 *
 * Zapisuje i odczytuje wybór urządzenia wyjściowego w SharedPreferences.
 */
object AudioOutputRouter {
    const val PREFS_NAME = "audio_output_preferences"
    private const val KEY_MODE = "mode"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_TYPE = "device_type"
    private const val KEY_DEVICE_NAME = "device_name"

    const val MODE_AUTO = "auto"
    const val MODE_MANUAL = "manual"

    /**
     * Snapshot of the stored choice; with no manual save, deviceId and deviceType are -1 and
     * deviceName is empty.
     */
    data class Selection(
        val mode: String,
        val deviceId: Int,
        val deviceType: Int,
        val deviceName: String
    ) {
        /**
         * Any mode other than MODE_MANUAL, including unexpected strings, counts as automatic.
         */
        val isAutomatic: Boolean
            get() = mode != MODE_MANUAL
    }

    fun getSelection(context: Context): Selection {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return Selection(
            mode = prefs.getString(KEY_MODE, MODE_AUTO) ?: MODE_AUTO,
            deviceId = prefs.getInt(KEY_DEVICE_ID, -1),
            deviceType = prefs.getInt(KEY_DEVICE_TYPE, -1),
            deviceName = prefs.getString(KEY_DEVICE_NAME, "") ?: ""
        )
    }

    /**
     * Removing the device keys makes a later getSelection return the -1/empty defaults, not a
     * stale device.
     */
    fun saveAutomatic(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, MODE_AUTO)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_TYPE)
            .remove(KEY_DEVICE_NAME)
            .apply()
    }

    /**
     * A null product name is stored as empty, which turns off the name tier of
     * findMatchingManualDevice.
     */
    fun saveManual(context: Context, device: AudioDeviceInfo) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, MODE_MANUAL)
            .putInt(KEY_DEVICE_ID, device.id)
            .putInt(KEY_DEVICE_TYPE, device.type)
            .putString(KEY_DEVICE_NAME, device.productName?.toString()?.trim().orEmpty())
            .apply()
    }

    fun getAvailableOutputDevices(context: Context): List<AudioDeviceInfo> {
        // No AudioManager gives an empty list, so resolvePreferredOutputDevice returns null and
        // hasExternalOutputConnected returns false.
        val audioManager = context.getSystemService(AudioManager::class.java) ?: return emptyList()
        // Repeated id:type entries keep their first occurrence; the sort puts A2DP (rank 0) before
        // SCO (1) before BLE (2), and equal ranks are ordered by localized label.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter(::isUsableOutputDevice)
            .distinctBy { "${it.id}:${it.type}" }
            .sortedWith(compareBy<AudioDeviceInfo> { outputPriority(it.type) }.thenBy { getDeviceLabel(context, it) })
    }

    fun resolvePreferredOutputDevice(context: Context): AudioDeviceInfo? {
        val devices = getAvailableOutputDevices(context)
        if (devices.isEmpty()) return null

        val selection = getSelection(context)
        // The manual choice wins only while some listed device still matches it; otherwise the
        // automatic order below applies.
        if (selection.mode == MODE_MANUAL) {
            findMatchingManualDevice(devices, selection)?.let { return it }
        }

        // Categories are tried as Bluetooth (BLE included), wired, USB, HDMI, speaker, then the
        // first entry; within a category the sorted order decides, so A2DP beats SCO.
        return devices.firstOrNull(::isBluetoothOutput)
            ?: devices.firstOrNull(::isWiredOutput)
            ?: devices.firstOrNull(::isUsbOutput)
            ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_HDMI }
            ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: devices.firstOrNull()
    }

    fun findManualSelectedDevice(context: Context): AudioDeviceInfo? {
        val selection = getSelection(context)
        // Returns null in automatic mode even if the saved device is connected.
        if (selection.mode != MODE_MANUAL) return null
        return findMatchingManualDevice(getAvailableOutputDevices(context), selection)
    }

    fun hasExternalOutputConnected(context: Context): Boolean {
        // Any listed non-speaker type counts, so HDMI or USB output also makes this true.
        return getAvailableOutputDevices(context).any { it.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
    }

    private fun findMatchingManualDevice(
        devices: List<AudioDeviceInfo>,
        selection: Selection
    ): AudioDeviceInfo? {
        // Three tiers, strictest first: same id and type; same type with a trimmed,
        // case-insensitive name match; any device of the saved type. E.g. saved id 17, A2DP, "Car
        // Kit": if only id 23, A2DP, "car kit" is listed, tier two returns it.
        return devices.firstOrNull { it.id == selection.deviceId && it.type == selection.deviceType }
            ?: devices.firstOrNull {
                it.type == selection.deviceType &&
                    selection.deviceName.isNotBlank() &&
                    it.productName?.toString()?.trim().equals(selection.deviceName, ignoreCase = true)
            }
            ?: devices.firstOrNull { it.type == selection.deviceType }
    }

    fun getDeviceLabel(context: Context, device: AudioDeviceInfo): String {
        val base = context.getString(getDeviceTypeStringRes(device.type))
        // Any exception while reading productName falls back to the bare type label.
        val productName = runCatching { device.productName?.toString()?.trim().orEmpty() }.getOrDefault("")
        // && binds tighter than ||, so the name "Speaker" is hidden only for the built-in speaker.
        // E.g. an A2DP device named "Car Kit" becomes the Bluetooth speaker string, " • " and "Car
        // Kit".
        return if (productName.isBlank() || productName.equals(base, ignoreCase = true) || productName.equals("Speaker", ignoreCase = true) && device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            base
        } else {
            "$base • $productName"
        }
    }

    /**
     * Any other type, such as the earpiece, is left out of every list this object returns.
     */
    private fun isUsableOutputDevice(device: AudioDeviceInfo): Boolean {
        return when (device.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> true
            else -> isBleOutput(device.type)
        }
    }

    private fun isBluetoothOutput(device: AudioDeviceInfo): Boolean {
        return device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            isBleOutput(device.type)
    }

    private fun isWiredOutput(device: AudioDeviceInfo): Boolean {
        return device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
    }

    private fun isUsbOutput(device: AudioDeviceInfo): Boolean {
        return device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_USB_DEVICE
    }

    private fun isBleOutput(type: Int): Boolean {
        // Below API level S every type is reported as non-BLE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
            type == AudioDeviceInfo.TYPE_BLE_BROADCAST
    }

    /**
     * Nadaje stały rang wyboru wyjścia audio.
     * Kolejność: Bluetooth -> BLE -> przewodowe słuchawki -> USB -> HDMI -> głośnik telefonu -> inne.
     */
    private fun outputPriority(type: Int): Int {
        return when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> 0
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 1
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 3
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> 4
            AudioDeviceInfo.TYPE_USB_HEADSET -> 5
            AudioDeviceInfo.TYPE_USB_DEVICE -> 6
            AudioDeviceInfo.TYPE_HDMI -> 7
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 8
            else -> if (isBleOutput(type)) 2 else 99
        }
    }

    private fun getDeviceTypeStringRes(type: Int): Int {
        return when {
            type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> R.string.audio_output_phone_speaker
            type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> R.string.audio_output_wired_headphones
            type == AudioDeviceInfo.TYPE_WIRED_HEADSET -> R.string.audio_output_wired_headset
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> R.string.audio_output_bluetooth_speaker
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> R.string.audio_output_bluetooth_headset
            // BLE headsets share the SCO label and BLE speakers and broadcast share the A2DP
            // label, so labels do not distinguish classic from LE.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET -> R.string.audio_output_bluetooth_headset
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_SPEAKER -> R.string.audio_output_bluetooth_speaker
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_BROADCAST -> R.string.audio_output_bluetooth_speaker
            type == AudioDeviceInfo.TYPE_USB_HEADSET -> R.string.audio_output_usb_headset
            type == AudioDeviceInfo.TYPE_USB_DEVICE -> R.string.audio_output_usb_audio
            type == AudioDeviceInfo.TYPE_HDMI -> R.string.audio_output_hdmi
            else -> R.string.audio_output_unknown
        }
    }
}
