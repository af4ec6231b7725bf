/*
 * Builds, writes and deletes a browser cookie that carries environment and user state for web
 * content, and keeps count of which cookie settings are in use. The companion builds the cookie
 * string from a name derived from the environment id, a payload from appendHeapJsCookiePayload,
 * and Domain, Path, SameSite and a GMT Expires attribute. It then posts the write to the main
 * looper through the platform CookieManager. Each instance holds a lock-guarded count per settings
 * value, so repeated adds need matching removes. updateAllWebViews rewrites the cookie for every
 * counted value and reports one combined result.
 */
package io.heap.core.support

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import io.heap.core.HeapJsSettings
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.addMillisTo
import io.heap.core.common.util.appendHeapJsCookiePayload
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A class to handle enabled HeapJsSettings to add HeapJsSettings to the HeapJs Cookie.
 */
internal class HeapJsCookieManager {
    companion object {
        private const val HEAPJS_COOKIE_DURATION_MILLISECONDS = 31536000000L // 1 year.
        /**
         * Epoch zero is used as the Expires value, so the deletion string names a date already
         * past and the cookie store discards the matching cookie.
         */
        private const val HEAPJS_COOKIE_EXPIRED_AGE_MILLISECONDS = 0L

        /**
         * Created lazily on the first cookie write; every write is posted to it and runs on the
         * main thread in post order.
         */
        private val mainLoopHandler by lazy {
            Handler(Looper.getMainLooper())
        }

        fun getCookieUrl(settings: HeapJsSettings): String {
            val domain = settings.domain
            // Domains starting with "." are addressed through their "www" host.
            val httpPrefix = if (settings.isSecure) {
                if (domain.startsWith(".")) "https://www" else "https://"
            } else {
                if (domain.startsWith(".")) "http://www" else "http://"
            }
            return httpPrefix + domain + settings.path
        }

        fun setHeapJsCookie(
            settings: HeapJsSettings,
            environment: EnvironmentState,
            timestamp: Date,
            callback: ValueCallback<Boolean>? = null
        ) {
            // A null string, returned when there is no user id or the session has expired, makes
            // setCookie report false without touching the cookie store.
            val cookieString = getHeapJsCookieString(settings, environment, timestamp)
            setCookie(cookieString, settings, callback)
        }

        fun removeHeapJsCookie(
            settings: HeapJsSettings,
            environmentId: String,
            callback: ValueCallback<Boolean>? = null
        ) {
            val cookieString = getHeapJsCookieDeletionString(settings, environmentId)
            setCookie(cookieString, settings, callback)
        }

        private fun setCookie(
            cookieString: String?,
            settings: HeapJsSettings,
            callback: ValueCallback<Boolean>?
        ) {
            val cookieManager = CookieManager.getInstance()

            // On this path the callback gets false at once on the caller's thread rather than
            // later on the main looper.
            if (cookieString == null || cookieManager == null) {
                callback?.onReceiveValue(false)
                return
            }

            val cookieUrl = getCookieUrl(settings)

            // Setting the cookie is done on the main loop.
            mainLoopHandler.post {
                // From API 21 the platform reports the result through the callback; the older
                // overload takes no callback, so true is reported after the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.setCookie(cookieUrl, cookieString, callback)
                } else {
                    cookieManager.setCookie(cookieUrl, cookieString)
                    callback?.onReceiveValue(true)
                }
            }
        }

        /**
         * For example, envId "123" gives the name "_hp2_wv_id.123".
         */
        private fun getCookieName(envId: String): String = "_hp2_wv_id.$envId"

        fun getHeapJsCookieString(
            settings: HeapJsSettings,
            environment: EnvironmentState,
            timestamp: Date
        ): String? {
            if (!environment.hasUserId()) {
                return null
            }

            // Don't set the cookie if the session has already expired.
            val sessionExpiration = Date(environment.sessionExpirationDate)
            // Only a session ending strictly before the timestamp is rejected; an expiration equal
            // to the timestamp still sets the cookie.
            if (sessionExpiration < timestamp) {
                return null
            }

            // The cookie lives one year from the timestamp, independent of when the session ends.
            val expirationDate = addMillisTo(timestamp, HEAPJS_COOKIE_DURATION_MILLISECONDS)
            return buildHeapJsCookieString(
                settings,
                environment.envId,
                expirationDate
            ) {
                it.appendHeapJsCookiePayload(environment)
            }
        }

        private fun getHeapJsCookieDeletionString(
            settings: HeapJsSettings,
            envId: String
        ): String {
            return buildHeapJsCookieString(
                    settings,
                    envId,
                    Date(HEAPJS_COOKIE_EXPIRED_AGE_MILLISECONDS)
            ) {
                // The identity appender leaves the value empty, while Domain and Path match the
                // ones used when setting, so the deletion targets the same cookie.
                it
            }
        }

        private fun buildHeapJsCookieString(
            settings: HeapJsSettings,
            envId: String,
            expirationDate: Date,
            valueAppender: (StringBuilder) -> StringBuilder
        ): String {
            // A deletion string for envId "123", domain ".example.com", path "/" and secure
            // settings reads "_hp2_wv_id.123=; Domain=.example.com; Path=/; SameSite=None; Secure;
            // Expires=Thu, 01 Jan 1970 00:00:00 GMT".
            return StringBuilder().apply {
                append("${getCookieName(envId)}=")
                valueAppender(this)
                append("; Domain=${settings.domain}")
                append("; Path=${settings.path}")
                // Browsers accept SameSite=None only together with Secure, so non-secure settings
                // fall back to Lax.
                if (settings.isSecure) {
                    append("; SameSite=None; Secure")
                } else {
                    append("; SameSite=Lax")
                }

                // The cookie expects the "Expires" attribute in GMT while the machine may have
                // a different timezone (also may be different from GMT), make sure to set
                // the SimpleDateFormat to the "GMT" timezone.
                val cookieDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US)
                cookieDateFormat.timeZone = TimeZone.getTimeZone("GMT")
                val expirationFormatted = cookieDateFormat.format(expirationDate)
                append("; Expires=$expirationFormatted GMT")
            }.toString()
        }
    }

    /**
     * Fair mode grants the lock to waiting threads in arrival order; it guards every read and
     * write of the count map.
     */
    private val fairLock = ReentrantLock(true)
    /**
     * Maps each settings value to how many times it was added; a key stays present only while its
     * count is at least one.
     */
    private val heapJsSettings = mutableMapOf<HeapJsSettings, Int>()

    val currentHeapJsSettings: Set<HeapJsSettings>
        /**
         * Returns a copy, so callers iterate without holding the lock and are not affected by
         * later changes.
         */
        @JvmName("getCurrentHeapJsSettings") get() = fairLock {
            heapJsSettings.keys.toSet()
        }

    fun addHeapJsSettings(
        settings: HeapJsSettings,
        environment: EnvironmentState?,
        timestamp: Date,
        callback: ValueCallback<Boolean>? = null
    ) {
        fairLock {
            // The count goes up even when environment is null, so these settings are still covered
            // by later updateAllWebViews calls.
            heapJsSettings[settings] = (heapJsSettings[settings] ?: 0) + 1
        }

        if (environment != null) {
            setHeapJsCookie(settings, environment, timestamp, callback)
        } else {
            callback?.onReceiveValue(false)
        }
    }

    fun removeHeapJsSettings(settings: HeapJsSettings) {
        fairLock {
            val currentCount = heapJsSettings[settings] ?: 0
            // A count of 2 drops to 1; a count of 1 removes the key, and removing an absent key
            // changes nothing.
            if (currentCount > 1) {
                heapJsSettings[settings] = currentCount - 1
            } else {
                heapJsSettings.remove(settings)
            }
        }
    }

    fun updateAllWebViews(
        environment: EnvironmentState,
        timestamp: Date,
        callback: ValueCallback<Boolean>? = null
    ) {
        // Works on a snapshot, so settings added during this pass are not updated by it.
        val currentSettings = currentHeapJsSettings
        var remaining = currentSettings.size
        var success = true
        // With no registered settings, the loop never runs, so the callback is called here.
        if (currentSettings.isEmpty()) callback?.onReceiveValue(success)

        for (settings in currentSettings) {
            setHeapJsCookie(
                settings,
                environment,
                timestamp,
                ValueCallback<Boolean> {
                    // With three settings where the second write fails, success turns false and
                    // stays false, and the callback fires once with false when remaining reaches
                    // zero.
                    success = success && it
                    remaining -= 1

                    if (remaining == 0) {
                        callback?.onReceiveValue(success)
                    }
                }
            )
        }
    }

    /**
     * Copying and clearing under one lock hold means no add can slip in between, and the caller
     * gets the counts as they were.
     */
    fun removeAllSettings(): Map<HeapJsSettings, Int> =
        fairLock {
            heapJsSettings.toMap().also {
                heapJsSettings.clear()
            }
        }

    /**
     * withLock releases the lock even if the block throws.
     */
    private fun <T> fairLock(block: () -> T): T =
        fairLock.withLock(block)
}
