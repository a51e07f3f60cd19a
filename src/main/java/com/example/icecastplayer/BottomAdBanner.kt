/*
 * Wraps an Activity's root content in a vertical layout and adds a fixed-height banner strip below
 * it, which downloads an ad list over HTTPS and rotates through the ads. install rewrites the view
 * tree once per Activity. Attaching the banner starts a refresh loop on the main Handler: fetchAds
 * runs on a single background executor, and its result goes back to setAds on the main thread.
 * setAds and showNextAd share ads, currentIndex and currentAd, and change them only on the main
 * thread. A tap posts a click event with device data, and a recent location when permitted, then
 * opens the ad link.
 */
package com.example.icecastplayer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The constructor is private, so install is the only place that creates an instance and sets its
 * layout height. The Activity is kept for permission checks, the location service and starting the
 * click intent.
 */
class BottomAdBanner private constructor(private val activity: Activity) : FrameLayout(activity) {

    companion object {
        /**
         * install puts this tag on the wrapper and later looks it up, so a second install on the
         * same content view is refused.
         */
        private const val INSTALL_TAG = "joyfm_bottom_ad_wrapper"
        private const val LOG_TAG = "JoyFmAds"
        private const val DEFAULT_DISPLAY_SECONDS = 12
        /**
         * Two minutes between ad list refreshes.
         */
        private const val ADS_REFRESH_MS = 2 * 60 * 1000L
        private const val BANNER_HEIGHT_DP = 72
        /**
         * getRecentLastKnownLocation drops fixes whose accuracy radius is above 50 km or that are
         * older than the six hours below.
         */
        private const val MAX_LOCATION_ACCURACY_METERS = 50_000f
        private const val MAX_LOCATION_AGE_MS = 6 * 60 * 60 * 1000L

        /**
         * Must run after the Activity has set its content view, because it moves the first child
         * of the content frame into the wrapper.
         */
        fun install(activity: Activity) {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            if (content == null) {
                Log.e(LOG_TAG, "Cannot install banner: android.R.id.content was not found")
                return
            }
            if (content.findViewWithTag<View>(INSTALL_TAG) != null) {
                Log.d(LOG_TAG, "Banner already installed on ${activity.javaClass.simpleName}")
                return
            }
            if (content.childCount == 0) {
                Log.e(LOG_TAG, "Cannot install banner: Activity content has no child views")
                return
            }

            // Only child 0 is moved. Any other children of the content frame stay in place, and
            // the wrapper is added after them.
            val original = content.getChildAt(0)
            content.removeView(original)

            val wrapper = LinearLayout(activity).apply {
                tag = INSTALL_TAG
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            // A height of 0 with weight 1 gives the original content all the height left after the
            // fixed-height banner.
            wrapper.addView(
                original,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )

            // Converts dp to px with rounding. At density 2.0 this is 72 × 2 + 0.5 = 144.5, which
            // becomes 144 px. At 1.5 it is 108.5, which becomes 108 px.
            val bannerHeightPx = (BANNER_HEIGHT_DP * activity.resources.displayMetrics.density + 0.5f).toInt()
            wrapper.addView(
                BottomAdBanner(activity),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    bannerHeightPx
                )
            )

            content.addView(wrapper)
            Log.d(LOG_TAG, "Banner installed on ${activity.javaClass.simpleName}; height=${BANNER_HEIGHT_DP}dp")
        }
    }

    /**
     * One ad as parsed by fetchAds, and both URLs have passed isHttpUrl. id falls back to 0 when
     * missing, so ids can repeat. displaySeconds is only clamped when an ad is shown.
     */
    data class BannerAd(
        val id: Long,
        val title: String,
        val imageUrl: String,
        val clickUrl: String,
        val mimeType: String,
        val displaySeconds: Int
    )

    /**
     * All view changes, both runnables and the results of background work go through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Declared var because onAttachedToWindow replaces a shut-down executor. Ad fetches and click
     * posts run on it one at a time.
     */
    private var executor = Executors.newSingleThreadExecutor()
    /**
     * Set on detach so that runnables and posted fetch results arriving afterwards do nothing.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * setAds switches clickability on and off. The click handler itself is set in init.
     */
    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
        setBackgroundColor(0xFFF5F5F5.toInt())
        contentDescription = "Advertisement"
        isClickable = true
    }

    private val adLabel = TextView(context).apply {
        text = "AD"
        textSize = 9f
        setTextColor(0xFFFFFFFF.toInt())
        setBackgroundColor(0x99000000.toInt())
        setPadding(dp(5), dp(2), dp(5), dp(2))
    }

    /**
     * This label covers the image and shows the empty, loading or error text. It is hidden once an
     * image has loaded.
     */
    private val emptyLabel = TextView(context).apply {
        text = "Advertisement"
        textSize = 12f
        gravity = Gravity.CENTER
        setTextColor(0xFF707070.toInt())
        visibility = View.VISIBLE
    }

    private var ads: List<BannerAd> = emptyList()
    /**
     * A value of -1 means nothing is shown yet, so the next showNextAd starts at index 0.
     */
    private var currentIndex = -1

    /**
     * Runs once per ad. showNextAd schedules the next run itself, so rotation continues only while
     * there are two or more ads.
     */
    private val rotateRunnable = object : Runnable {
        override fun run() {
            if (destroyed.get()) return
            showNextAd()
        }
    }

    /**
     * Reschedules itself, which gives one refresh right on attach and then one every two minutes.
     * It stops when detach removes all callbacks.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (destroyed.get()) return
            refreshAds()
            mainHandler.postDelayed(this, ADS_REFRESH_MS)
        }
    }

    init {
        setBackgroundColor(0xFFF5F5F5.toInt())
        elevation = dp(5).toFloat()
        // The banner frame takes no clicks. Only the image view does.
        isClickable = false

        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(emptyLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            adLabel,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            )
        )

        // currentAd is null before the first showNextAd and after an empty list, so taps at those
        // times do nothing.
        imageView.setOnClickListener {
            val ad = currentAd ?: return@setOnClickListener
            handleAdClick(ad)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        destroyed.set(false)
        // Detaching shut the executor down, so a repeated attach needs a new one.
        if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
        // Removing first keeps a repeated attach from running two refresh loops.
        mainHandler.removeCallbacks(refreshRunnable)
        mainHandler.post(refreshRunnable)
    }

    override fun onDetachedFromWindow() {
        destroyed.set(true)
        // Passing null removes every pending message, including the rotation and the refresh loop.
        mainHandler.removeCallbacksAndMessages(null)
        // Interrupts a running task. A fetch result that is still posted afterwards is dropped
        // because destroyed is already true.
        executor.shutdownNow()
        Glide.with(this).clear(imageView)
        // The cleared ad is shown again from the start after a repeated attach.
        currentIndex = -1
        super.onDetachedFromWindow()
    }

    private var currentAd: BannerAd? = null

    /**
     * Fetches only over HTTPS. If the endpoint fails the scheme check, the banner drops to the
     * empty state.
     */
    private fun refreshAds() {
        val endpoint = "https://ads.radio.example/app_api/ads.php".trim()
        if (!endpoint.startsWith("https://", ignoreCase = true)) {
            Log.e(LOG_TAG, "Invalid ADS_API_URL: $endpoint")
            setAds(emptyList())
            return
        }

        // Network errors, parse errors and non-2xx answers all produce an empty list. setAds turns
        // that into the empty state, so a failed refresh hides the ads shown before.
        executor.execute {
            val loadedAds = runCatching { fetchAds(endpoint) }
                .onFailure { Log.e(LOG_TAG, "Ad refresh failed for $endpoint", it) }
                .getOrDefault(emptyList())
            mainHandler.post {
                if (!destroyed.get()) {
                    Log.d(LOG_TAG, "Loaded ${loadedAds.size} active ad(s)")
                    setAds(loadedAds)
                }
            }
        }
    }

    /**
     * Changes views, so it must run on the main thread.
     */
    private fun setAds(newAds: List<BannerAd>) {
        val oldIds = ads.map { it.id }
        val newIds = newAds.map { it.id }
        ads = newAds

        if (ads.isEmpty()) {
            currentAd = null
            currentIndex = -1
            Glide.with(this).clear(imageView)
            imageView.setImageDrawable(null)
            imageView.isClickable = false
            emptyLabel.text = "Advertisement"
            emptyLabel.visibility = View.VISIBLE
            adLabel.visibility = View.VISIBLE
            mainHandler.removeCallbacks(rotateRunnable)
            return
        }

        // If the ids are the same and in the same order and the index is still valid, the running
        // rotation is kept rather than restarted, and the shown ad keeps its labels.
        if (oldIds == newIds && currentIndex in ads.indices) return

        // A new or reordered list restarts at the first ad. For example, old ids [3, 5] and new
        // ids [5, 3] reset the index to -1, and showNextAd then moves it to 0 and shows id 5.
        imageView.isClickable = true
        emptyLabel.text = "Loading advertisement…"
        emptyLabel.visibility = View.VISIBLE
        adLabel.visibility = View.VISIBLE

        currentIndex = -1
        mainHandler.removeCallbacks(rotateRunnable)
        showNextAd()
    }

    /**
     * Advances to the next ad, starts its image load and schedules the following rotation.
     */
    private fun showNextAd() {
        if (ads.isEmpty()) return
        // Wraps around the list. With 3 ads, index 2 becomes (2 + 1) % 3 = 0.
        currentIndex = (currentIndex + 1) % ads.size
        val ad = ads[currentIndex]
        currentAd = ad
        Log.d(
            LOG_TAG,
            "Showing ad id=${ad.id}, mime=${ad.mimeType}, image=${ad.imageUrl}, click=${ad.clickUrl}"
        )

        // Clearing the earlier request stops a late load of the previous ad from landing in the
        // view.
        Glide.with(this).clear(imageView)
        imageView.setImageDrawable(null)
        emptyLabel.text = "Loading advertisement…"
        emptyLabel.visibility = View.VISIBLE

        // Treated as a GIF by mime type, or by the URL path once the query is removed. For
        // example, "x.GIF?v=2" becomes "x.gif" and matches.
        val isGif = ad.mimeType.equals("image/gif", ignoreCase = true) ||
            ad.imageUrl.substringBefore('?').lowercase(Locale.ROOT).endsWith(".gif")

        if (isGif) {
            Log.d(LOG_TAG, "Loading animated GIF for ad id=${ad.id}")
            // asGif keeps the animation playing. DATA caches the downloaded original bytes on disk
            // for later rotations and refreshes.
            Glide.with(this)
                .asGif()
                .load(ad.imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .fitCenter()
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.e(LOG_TAG, "GIF load failed for ad id=${ad.id}: ${e?.message}", e)
                        // The error text is set through the main handler, like the other view
                        // changes.
                        mainHandler.post { showImageLoadError() }
                        // Returning false leaves Glide to finish its usual handling of the target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: GifDrawable,
                        model: Any,
                        target: Target<GifDrawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.d(LOG_TAG, "Animated GIF loaded for ad id=${ad.id}; source=$dataSource")
                        // The placeholder is hidden only after the image has actually arrived.
                        mainHandler.post { emptyLabel.visibility = View.GONE }
                        return false
                    }
                })
                .into(imageView)
        } else {
            Glide.with(this)
                .asDrawable()
                .load(ad.imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .fitCenter()
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.e(LOG_TAG, "Image load failed for ad id=${ad.id}: ${e?.message}", e)
                        mainHandler.post { showImageLoadError() }
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.d(LOG_TAG, "Static ad image loaded for ad id=${ad.id}; source=$dataSource")
                        mainHandler.post { emptyLabel.visibility = View.GONE }
                        return false
                    }
                })
                .into(imageView)
        }

        // A blank title gives the plain description. Otherwise the title is appended for
        // accessibility services.
        imageView.contentDescription = if (ad.title.isBlank()) "Advertisement" else "Advertisement: ${ad.title}"
        mainHandler.removeCallbacks(rotateRunnable)
        // With a single ad no rotation is scheduled. It stays on screen until a refresh changes
        // the list.
        if (ads.size > 1) {
            // Clamped to 5–60 seconds. A value of 3 becomes 5 s, 120 becomes 60 s, and the default
            // 12 gives 12 000 ms.
            val delayMs = ad.displaySeconds.coerceIn(5, 60).toLong() * 1000L
            mainHandler.postDelayed(rotateRunnable, delayMs)
        }
    }


    /**
     * Keeps currentAd, so a tap still opens the link when the image fails to load.
     */
    private fun showImageLoadError() {
        emptyLabel.text = "Advertisement image unavailable"
        emptyLabel.visibility = View.VISIBLE
    }

    /**
     * Blocking call that runs on the executor. It appends action=list, using & when the endpoint
     * already has a query string.
     */
    private fun fetchAds(endpoint: String): List<BannerAd> {
        val separator = if (endpoint.contains('?')) "&" else "?"
        val url = URL("$endpoint${separator}action=list")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "JoyFMAndroid/${BuildConfig.VERSION_NAME}")
            useCaches = false
        }

        return try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                Log.e(LOG_TAG, "Ads API returned HTTP $responseCode")
                return emptyList()
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // Only the first 500 characters of the body are logged.
            Log.d(LOG_TAG, "Ads API response: ${body.take(500)}")
            val root = JSONObject(body)
            // Anything other than a true success flag, including a missing one, yields no ads.
            if (!root.optBoolean("success", false)) {
                Log.e(LOG_TAG, "Ads API success=false")
                return emptyList()
            }
            val array = root.optJSONArray("ads") ?: run {
                Log.e(LOG_TAG, "Ads API has no 'ads' array")
                return emptyList()
            }

            val result = ArrayList<BannerAd>(array.length())
            for (i in 0 until array.length()) {
                // Entries that are not objects, or whose image or click link fails isHttpUrl, are
                // skipped. The others keep their order from the array.
                val item = array.optJSONObject(i) ?: continue
                val imageUrl = item.optString("image_url").trim()
                val clickUrl = item.optString("click_url").trim()
                if (!isHttpUrl(imageUrl) || !isHttpUrl(clickUrl)) {
                    Log.e(LOG_TAG, "Skipping ad at index $i because image_url or click_url is invalid")
                    continue
                }
                result += BannerAd(
                    id = item.optLong("id", 0L),
                    title = item.optString("title").trim(),
                    imageUrl = imageUrl,
                    clickUrl = clickUrl,
                    mimeType = item.optString("mime_type").trim(),
                    displaySeconds = item.optInt("display_seconds", DEFAULT_DISPLAY_SECONDS)
                )
            }
            result
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Tracking is handed to the executor without waiting for it, so the link opens right away
     * whether or not tracking succeeds.
     */
    private fun handleAdClick(ad: BannerAd) {
        if (!isHttpUrl(ad.clickUrl)) return

        val clickEndpoint = "https://ads.radio.example/app_api/ad_click.php".trim()
        if (clickEndpoint.startsWith("https://", ignoreCase = true)) {
            val payload = buildClickPayload(ad)
            executor.execute {
                runCatching { postClickEvent(clickEndpoint, payload) }
                    .onFailure { Log.e(LOG_TAG, "Click tracking failed for ad id=${ad.id}", it) }
            }
        } else {
            Log.e(LOG_TAG, "Invalid AD_CLICK_API_URL: $clickEndpoint")
        }

        openWebUrl(ad.clickUrl)
    }

    /**
     * Text fields are cut to fixed lengths. Location fields are added only when a location
     * permission is granted and a recent, accurate enough fix exists.
     */
    private fun buildClickPayload(ad: BannerAd): JSONObject {
        return JSONObject().apply {
            put("event_id", UUID.randomUUID().toString())
            put("ad_id", ad.id)
            put("device_manufacturer", Build.MANUFACTURER.orEmpty().take(80))
            put("device_model", Build.MODEL.orEmpty().take(160))
            put("android_version", Build.VERSION.RELEASE.orEmpty().take(40))
            put("android_sdk", Build.VERSION.SDK_INT)
            put("app_version", BuildConfig.VERSION_NAME)
            put("app_version_code", BuildConfig.VERSION_CODE)
            put("locale", Locale.getDefault().toLanguageTag().take(32))
            put("timezone", TimeZone.getDefault().id.take(64))

            val permission = grantedLocationPermission()
            val location = if (permission != null) getRecentLastKnownLocation() else null
            if (location != null) {
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                if (location.hasAccuracy()) put("location_accuracy_m", location.accuracy)
                put("location_provider", location.provider.orEmpty().take(32))
                put("location_permission", permission)
                if (location.time > 0L) {
                    // Age in whole seconds, with a negative difference raised to 0. For example,
                    // 90 500 ms gives 90.
                    put("location_age_seconds", (System.currentTimeMillis() - location.time).coerceAtLeast(0L) / 1000L)
                }
            }
        }
    }

    /**
     * Fine is checked first, so an app holding both permissions reports "fine".
     */
    private fun grantedLocationPermission(): String? {
        return when {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED -> "fine"
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED -> "coarse"
            else -> null
        }
    }

    @SuppressLint("MissingPermission")
    private fun getRecentLastKnownLocation(): Location? {
        // Returns null when the location service is not available.
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
            .mapNotNull { provider ->
                runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
            }
            .filter { location ->
                val age = if (location.time > 0L) System.currentTimeMillis() - location.time else Long.MAX_VALUE
                // A time of 0 sets the age to Long.MAX_VALUE, and a time in the future gives a
                // negative age, so both fixes are dropped. Fixes without an accuracy value pass
                // the accuracy check.
                age in 0..MAX_LOCATION_AGE_MS && (!location.hasAccuracy() || location.accuracy <= MAX_LOCATION_ACCURACY_METERS)
            }
            // Prefer the newest usable fix; on equal times prefer the smaller accuracy radius.
            .maxWithOrNull(
                compareBy<Location> { location -> location.time }
                    .thenBy { location ->
                        if (location.hasAccuracy()) -location.accuracy else Float.NEGATIVE_INFINITY
                    }
            )
    }

    /**
     * Blocking call that runs on the executor. The payload is sent as UTF-8 JSON, and the outcome
     * is only logged.
     */
    private fun postClickEvent(endpoint: String, payload: JSONObject) {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty(
                "User-Agent",
                "JoyFMAndroid/${BuildConfig.VERSION_NAME} (${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE})"
            )
            useCaches = false
        }

        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            val responseCode = connection.responseCode
            // On a non-2xx status the error stream is read instead. A null stream gives empty
            // text.
            val response = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            if (responseCode in 200..299) {
                Log.d(LOG_TAG, "Click logged for ad id=${payload.optLong("ad_id")}: ${response.take(200)}")
            } else {
                Log.e(LOG_TAG, "Click API returned HTTP $responseCode for ad id=${payload.optLong("ad_id")}: ${response.take(300)}")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * If no app can handle the link, the tap does nothing.
     */
    private fun openWebUrl(rawUrl: String) {
        if (!isHttpUrl(rawUrl)) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)))
        } catch (_: ActivityNotFoundException) {
        }
    }

    /**
     * Requires an http or https scheme in any case and a non-blank host. A relative path without a
     * scheme is rejected.
     */
    private fun isHttpUrl(value: String): Boolean {
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return false
        return (uri.scheme.equals("https", ignoreCase = true) || uri.scheme.equals("http", ignoreCase = true)) &&
            !uri.host.isNullOrBlank()
    }

    /**
     * Uses the same rounding as install. At density 3.0, 5 dp becomes 15.5, which gives 15 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }
}
