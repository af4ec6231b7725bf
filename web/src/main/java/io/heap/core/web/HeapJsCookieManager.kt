/*
 * Tracks how many times each HeapJsSettings has been added and writes or deletes the WebView
 * cookie that carries session, user and identity data for a setting's domain and path. A fair lock
 * guards the count map. Adding a setting raises its count and, when an environment is given,
 * writes its cookie at once. updateAllWebViews rewrites the cookie for every setting still held.
 * The companion builds the cookie strings and posts each CookieManager write to the main looper.
 */
package io.heap.core.web

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback

import io.heap.core.HeapJsSettings
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.util.addMillisTo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.locks.ReentrantLock

internal class HeapJsCookieManager {
  private val fairLock = ReentrantLock(true)
  /**
   * Maps each setting to the number of times it was added. Removal decrements the count, so a
   * setting stays until it has been removed as often as it was added.
   */
  private val heapJsSettings = mutableMapOf<HeapJsSettings, Int>()

  /**
   * Returns a copy taken under the lock, so callers iterate over it without holding the lock.
   */
  val currentHeapJsSettings: Set<HeapJsSettings>
    get() = fairLock {
      heapJsSettings.keys.toSet()
    }

  fun addHeapJsSettings(
    settings: HeapJsSettings, environment: EnvironmentState?, timestamp: Date,
    callback: ValueCallback<Boolean>? = null
  ) {
    fairLock {
      val count = heapJsSettings[settings] ?: 0
      heapJsSettings[settings] = count + 1
    }

    // Without an environment no cookie is written here
    if (environment != null) {
      setHeapJsCookie(settings, environment, timestamp, callback)
    } else {
      callback?.onReceiveValue(false)
    }
  }

  fun removeHeapJsSettings(settings: HeapJsSettings) {
    fairLock {
      val count = heapJsSettings[settings] ?: 0
      // A setting that is absent has count 0 and falls through to remove, which then changes
      // nothing.
      if (count > 1) {
        heapJsSettings[settings] = count - 1
      } else {
        heapJsSettings.remove(settings)
      }
    }
  }

  fun updateAllWebViews(
    environment: EnvironmentState, timestamp: Date,
    callback: ValueCallback<Boolean>? = null
  ) {
    val currentSettings = currentHeapJsSettings
    var remaining = currentSettings.size
    var success = true

    // The callback fires once, after the last write reports, or at once when there is nothing to
    // write. It gets false if any single write returned false.
    if (currentSettings.isEmpty()) callback?.onReceiveValue(success)
    currentSettings.forEach { settings ->
      setHeapJsCookie(settings, environment, timestamp, ValueCallback<Boolean> { result ->
        success = success && result
        // This isn't thread safe, but it's ok because the callback
        // is on the same handler as everything else in web land
        remaining -= 1
        if (remaining == 0) {
          callback?.onReceiveValue(success)
        }
      })
    }
  }

  /**
   * A fair lock grants access to waiting threads in arrival order.
   */
  private fun <T> fairLock(block: () -> T): T {
    fairLock.lock()
    try {
      return block()
    } finally {
      fairLock.unlock()
    }
  }

  /**
   * Copying and clearing happen in one locked step, so an add made concurrently lands either in
   * the returned map or in the emptied one.
   */
  fun removeAllSettings(): Map<HeapJsSettings, Int> {
    return fairLock {
      val value = heapJsSettings.toMap()
      heapJsSettings.clear()
      value
    }
  }

  companion object {
    /**
     * Created lazily on the first cookie write.
     */
    private val mainLoopHandler by lazy { Handler(Looper.getMainLooper()) }

    fun setHeapJsCookie(
      settings: HeapJsSettings, environment: EnvironmentState,
      timestamp: Date,
      callback: ValueCallback<Boolean>? = null
    ) {
      val cookieString = getHeapJsCookieString(settings, environment, timestamp)

      setCookie(cookieString, settings, callback)
    }

    fun removeHeapJsCookie(
      settings: HeapJsSettings, environmentId: String,
      callback: ValueCallback<Boolean>? = null
    ) {
      val cookieString = getHeapJsCookieDeletionString(settings, environmentId)

      setCookie(cookieString, settings, callback)
    }

    private fun setCookie(
      cookieString: String?, settings: HeapJsSettings,
      callback: ValueCallback<Boolean>?
    ) {
      val cookieManager = CookieManager.getInstance()
      // A null cookie string means the cookie was refused, for example because there is no user id
      // or the session has expired. The callback then gets false and nothing is posted.
      if (cookieString == null || cookieManager == null) {
        callback?.onReceiveValue(false)
      } else {
        val url = getCookieUrl(settings)
        mainLoopHandler.post {
          // The setCookie overload that takes a callback exists from API 21. Below that the write
          // is not confirmed, and true is reported.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setCookie(url, cookieString, callback)
          } else {
            cookieManager.setCookie(url, cookieString)
            callback?.onReceiveValue(true)
          }
        }
      }
    }

    private fun getCookieName(environmentId: String): String {
      return "_hp2_wv_id.$environmentId"
    }

    fun getCookieUrl(settings: HeapJsSettings): String {
      val domain = settings.domain
      val protocol = if (settings.isSecure) {
        if (domain.startsWith(".")) "https://www" else "https://"
      } else {
        if (domain.startsWith(".")) "http://www" else "http://"
      }
      return protocol + domain + settings.path
    }

    fun getHeapJsCookieString(
      settings: HeapJsSettings, environment: EnvironmentState,
      timestamp: Date
    ): String? {
      // if the user has not been identified yet, or session has expired, then don't write the
      // cookie
      if (!environment.hasUserId() ||
          environment.sessionExpirationDate < timestamp.time
      ) {
        return null
      }
      // Cookie expires 365 days after the timestamp
      val expiration = timestamp.addMillisTo(31536000000L)
      // The payload is appended right after "name=", before the Domain, Path, SameSite and Expires
      // attributes.
      return buildHeapJsCookieString(
          settings, environment.envId, expiration) { it.appendHeapJsCookiePayload(environment) }
    }

    private fun getHeapJsCookieDeletionString(
      settings: HeapJsSettings,
      environmentId: String
    ): String {
      // The identity function appends no value, and an expiry at the epoch is in the past, so the
      // browser drops the existing cookie of that name.
      return buildHeapJsCookieString(
          settings, environmentId, Date(0)) { it }
    }

    private fun buildHeapJsCookieString(
      settings: HeapJsSettings,
      environmentId: String,
      expirationDate: Date,
      valueAppender: (StringBuilder) -> StringBuilder
    ): String {

      val stringBuilder = StringBuilder()

      stringBuilder.append("${getCookieName(environmentId)}=")
      valueAppender.invoke(stringBuilder)
      stringBuilder.append("; Domain=").append(settings.domain)
      stringBuilder.append("; Path=").append(settings.path)

      // Secure settings need SameSite=None with Secure so the cookie is sent on cross-site
      // requests. Other settings use Lax.
      if (settings.isSecure) {
        stringBuilder.append("; SameSite=None; Secure")
      } else {
        stringBuilder.append("; SameSite=Lax")
      }

      // Builds a new formatter on each call, formatting in GMT with US day and month names. " GMT"
      // is appended after it to match the cookie date format.
      val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).apply {
        this.timeZone = TimeZone.getTimeZone("GMT")
      }
      stringBuilder.append("; Expires=").append(formatter.format(expirationDate)).append(" GMT")

      return stringBuilder.toString()
    }
  }
}
