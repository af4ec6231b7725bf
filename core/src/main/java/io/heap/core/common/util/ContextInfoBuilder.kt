package io.heap.core.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import io.heap.core.BuildConfig
import io.heap.core.R
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.proto.CommonProtos.ApplicationInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo.DeviceType
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.identifier.AdvertiserIdRetriever
import io.heap.core.identifier.VendorIdRetriever
import io.heap.core.logs.HeapLogger
import java.util.ServiceLoader
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Default implementation of [InfoBuilder] using [Context] for retrieving
 * app info.
 *
 * This [InfoBuilder] implementation will fetch data lazily, on demand.
 *
 * Generated [LibraryInfo], [ApplicationInfo], and [DeviceInfo] instances are also cached and
 * re-used after the first time they're generated.
 */
public class ContextInfoBuilder(private val context: Context) : InfoBuilder {

  /**
   * Representation of a provider of this [InfoBuilder] based on the creation of a
   * [ContextInfoBuilder] with a [Context].
   */
  public class Provider(private val context: Context) : InfoBuilder.Provider {
    /**
     * Every call returns the same builder, so all callers share its cached values.
     */
    private val instance by lazy {
      ContextInfoBuilder(context)
    }

    override val infoBuilder: InfoBuilder get() = instance
  }

  /**
   * A null field means not built yet. The getters fill it on first use and return the cached
   * object afterwards.
   */
  private var libraryInfo: LibraryInfo? = null
  private var cachedApplicationInfo: ApplicationInfo? = null
  private var cachedDeviceInfo: DeviceInfo? = null
  /**
   * Checked once at construction. It overrides the resource-based type in getDeviceType.
   */
  private val isChromebook =
    context.packageManager.hasSystemFeature("org.chromium.arc") ||
      context.packageManager.hasSystemFeature("org.chromium.arc.device_management")

  private var deviceAdvertiserId: String? = null

  /**
   * Get a [LibraryInfo] representing the base library.
   *
   * @return a [LibraryInfo] instance.
   */
  override val baseLibraryInfo: LibraryInfo get() {
    if (libraryInfo == null) {
      // Platform is "Android " plus the OS release, e.g. release "11" gives "Android 11".
      libraryInfo =
        LibraryInfo.newBuilder()
          .setName(LIBRARY_NAME)
          .setPlatform("Android ${Build.VERSION.RELEASE}")
          .setVersion(BuildConfig.VERSION_NAME)
          .build()
    }
    return libraryInfo!!
  }

  /**
   * Get an [io.heap.core.common.proto.CommonProtos.ApplicationInfo]
   * representing the application this library is used in.
   *
   * @return an [io.heap.core.common.proto.CommonProtos.ApplicationInfo] instance.
   */
  override val applicationInfo: ApplicationInfo get() {
    if (cachedApplicationInfo == null) {
      val appInfo = context.applicationInfo

      val appName = context.packageManager.getApplicationLabel(appInfo)
      // A null versionName and a missing package both become "unknown".
      val appVersion: String = try {
        context.packageManager.getPackageInfo(appInfo.packageName, 0).versionName
          ?: "unknown"
      } catch (exception: PackageManager.NameNotFoundException) {
        "unknown"
      }

      cachedApplicationInfo = ApplicationInfo
        .newBuilder()
        .setName(appName.toString())
        .setIdentifier(appInfo.packageName)
        .setVersionString(appVersion)
        .build()
    }
    return cachedApplicationInfo!!
  }

  /**
   * Get an [DeviceInfo] representing the device this
   * library is used in.
   *
   * If an advertiser ID or vendor ID was fetched, it will also be populated.
   *
   * @return an [DeviceInfo] instance.
   * @see DeviceInfo
   */
  override val deviceInfo: DeviceInfo get() {
    // Every field, the device type included, is fixed at first build.
    if (cachedDeviceInfo == null) {
      val telephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      // Falls back to the network operator when the SIM name is null or empty.
      val carrierName = telephonyManager?.simOperatorName?.takeIf { it.isNotEmpty() } ?: telephonyManager?.networkOperatorName

      cachedDeviceInfo =
        DeviceInfo
          .newBuilder()
          .apply {
            // Ex: "Android 11"
            platform = baseLibraryInfo.platform

            // Ex: "Pixel 4a"
            Build.MODEL?.let { model = it }

            // Ex: "VERIZON"
            carrierName?.let { carrier = it }

            // If present, set by fetchAdvertiserId
            deviceAdvertiserId?.let { advertiserId = it }

            // deviceInfo is built once and cached, so IDs fetched after the first getDeviceInfo
            // call are never included. Fetch them first.
            deviceVendorId?.let { vendorId = it }

            type = getDeviceType()
          }
          .build()
    }
    return cachedDeviceInfo!!
  }

  internal var deviceVendorId: String? = null

  // The advertiser ID is only captured when exactly one provider is registered.
  override fun fetchAdvertiserId() {
    runBlocking {
      // withTimeout throws TimeoutCancellationException after 10 s and it is not caught here, so
      // it reaches the caller. runBlocking holds the calling thread until the lookup finishes or
      // times out.
      withTimeout(10000L) {
        val loader = ServiceLoader.load(AdvertiserIdRetriever::class.java, this.javaClass.classLoader)

        // count() walks the loader, and the later forEach or first() walks it again.
        if (loader.count() > 1) {
          // Clears any ID stored by an earlier fetch, so duplicate providers never leave a stale
          // value.
          deviceAdvertiserId = null
          HeapLogger.debug("More than one Heap advertiser ID provider was found. " +
              "Advertiser ID will not be captured. Make sure that only one Heap advertiser ID provider is " +
              "included in your project.")
          HeapLogger.debug {
            buildString { append("The following Heap advertiser ID providers were found: ")
              loader.forEach { append("\n\t${it.javaClass.name}") }
            }
          }
        } else {
          deviceAdvertiserId = try {
            // With no provider registered, first() throws NoSuchElementException, caught below, so
            // zero providers yields null and exactly one yields its ID.
            loader.first()?.let {
              HeapLogger.debug("Heap advertiser ID provider found. " +
                  "Attempting to retrieve advertiser ID from ${it.javaClass.name}.")
              it.getAdvertiserId(context)
            }
          } catch (e: NoSuchElementException) {
            HeapLogger.debug("No Heap advertiser ID provider found. Advertiser ID will not be captured.")
            null
          }
        }
      }
    }
  }

  // The vendor ID is only captured when exactly one provider is registered.
  override fun fetchVendorId() {
    runBlocking {
      withTimeout(10000L) {
        val loader = ServiceLoader.load(VendorIdRetriever::class.java, this.javaClass.classLoader)

        // Same rule as for the advertiser ID: two or more providers store null instead of picking
        // one.
        if (loader.count() > 1) {
          deviceVendorId = null
          HeapLogger.debug("More than one Heap vendor ID provider was found. " +
              "Vendor ID will not be captured. Make sure that only one Heap vendor ID provider is " +
              "included in your project.")
          HeapLogger.debug {
            buildString { append("The following Heap vendor ID providers were found: ")
              loader.forEach { append("\n\t${it.javaClass.name}") }
            }
          }
        } else {
          deviceVendorId = try {
            loader.first()?.let {
              HeapLogger.debug("Heap vendor ID provider found. " +
                  "Attempting to retrieve vendor ID from ${it.javaClass.name}.")
              it.getVendorId(context)
            }
          } catch (e: NoSuchElementException) {
            HeapLogger.debug("No Heap vendor ID provider found. Vendor ID will not be captured.")
            null
          }
        }
      }
    }
  }
  /**
   * Map the device type to how Heap's dashboard categorizes these devices.
   *
   * @see DeviceType
   */
  private fun getDeviceType(): DeviceType {
    // Return desktop if chromebook detected.
    if (isChromebook) return DeviceType.DEVICE_TYPE_DESKTOP

    // Any value not listed, including differences in case, maps to
    // DEVICE_TYPE_UNKNOWN_UNSPECIFIED.
    return when (context.getString(R.string.heapDeviceTypeIdentifier)) {
      "mobile" -> DeviceType.DEVICE_TYPE_MOBILE
      "tablet" -> DeviceType.DEVICE_TYPE_TABLET
      "tv" -> DeviceType.DEVICE_TYPE_TV
      "watch" -> DeviceType.DEVICE_TYPE_WATCH
      "automotive" -> DeviceType.DEVICE_TYPE_AUTOMOTIVE
      else -> DeviceType.DEVICE_TYPE_UNKNOWN_UNSPECIFIED
    }
  }

  public companion object {
    public const val LIBRARY_NAME: String = "android_core"
  }
}
