/*
 * Builds and caches protobuf descriptions of the library, the host app and the device, as
 * InfoBuilder requires. Each getter builds its message on the first call, stores it in a nullable
 * field and returns that same object afterwards. getDeviceInfo reuses the platform string from
 * getBaseLibraryInfo. It includes the advertiser id only if fetchAdvertiserId ran before the first
 * getDeviceInfo call, because the cached device message is never rebuilt. The device type comes
 * from a Chromebook feature check, or otherwise from a string resource.
 */
package io.heap.core.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager

import io.heap.core.R
import io.heap.core.common.contract.InfoBuilder
import io.heap.core.common.proto.CommonProtos.ApplicationInfo as AppInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo.DeviceType
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.logs.HeapLogger

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import java.io.IOException

class ContextInfoBuilder(internal val context: Context) : InfoBuilder {
    private var libraryInfo: LibraryInfo? = null
    private var applicationInfo: AppInfo? = null
    private var deviceInfo: DeviceInfo? = null
    /**
     * Computed once, at construction. Either ARC feature flag marks the device as a Chromebook,
     * and getDeviceType then reports it as desktop without reading the resource value.
     */
    private val isChromebook: Boolean =
        context.packageManager.hasSystemFeature("org.chromium.arc") ||
                context.packageManager.hasSystemFeature("org.chromium.arc.device_management")

    /**
     * Set by fetchAdvertiserId. It is read only when getDeviceInfo first builds its message, so a
     * later fetch does not change a DeviceInfo that is already cached.
     */
    internal var deviceAdvertiserId: String? = null

    class Provider(private val context: Context) : InfoBuilder.Provider {
        /**
         * Lazy, so every getInfoBuilder call on this provider returns the same ContextInfoBuilder
         * and shares its caches and advertiser id.
         */
        private val instance: ContextInfoBuilder by lazy {
            ContextInfoBuilder(context)
        }

        override fun getInfoBuilder(): InfoBuilder {
            return instance
        }
    }

    override fun getBaseLibraryInfo(): LibraryInfo {
        // Built on the first call only. For example, when Build.VERSION.RELEASE is "13", the
        // platform string becomes "Android 13".
        if (libraryInfo == null) {
            val builder = LibraryInfo.newBuilder()
                .setName(LIBRARY_NAME)
                .setPlatform("Android ${Build.VERSION.RELEASE}")
                .setVersion("0.4.0")

            libraryInfo = builder.build()
        }

        return libraryInfo!!
    }

    override fun getApplicationInfo(): AppInfo {
        if (applicationInfo == null) {
            val appInfo = context.applicationInfo
            val pm = context.packageManager
            val appName = pm.getApplicationLabel(appInfo)
            // A missing package yields "unknown". versionName itself can also be null, and the
            // setter call below maps that to "unknown" as well.
            val appVersion = try {
                pm.getPackageInfo(appInfo.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                "unknown"
            }

            applicationInfo = AppInfo.newBuilder()
                .setName(appName.toString())
                .setIdentifier(appInfo.packageName)
                .setVersionString(appVersion?: "unknown")
                .build()
        }

        return applicationInfo!!
    }

    override fun getDeviceInfo(): DeviceInfo {
        if (deviceInfo == null) {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // The order here would prioritize our carrier info over our actual location
            val carrierName = manager?.simOperatorName?.takeIf { it.isNotEmpty() } ?: manager?.networkOperatorName

            val builder = DeviceInfo.newBuilder()
                .setPlatform(getBaseLibraryInfo().platform)

            // Optional fields are set only when they are non-null, because protobuf builder
            // setters reject null values.
            Build.MODEL?.let { builder.setModel(it) }

            carrierName?.let { builder.setCarrier(it) }
            deviceAdvertiserId?.let { builder.setAdvertiserId(it) }
            builder.type = getDeviceType()

            deviceInfo = builder.build()
        }

        return deviceInfo!!
    }

    override fun fetchAdvertiserId() {
        // Blocks the calling thread while the lookup runs inside withTimeout, which is given 10000
        // milliseconds.
        runBlocking {
            withTimeout(10000) {
                deviceAdvertiserId = try {
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    advertisingIdInfo.id
                } catch (e: Exception) {
                    if (e is IOException || e is GooglePlayServicesNotAvailableException || e is GooglePlayServicesRepairableException) {
                        HeapLogger.warn("Failed to retrieve advertiser ID. Returning null.", null, e)
                    } else {
                        HeapLogger.warn("Failed to retrieve advertiser ID due to unexpected exception. Returning null.", null, e)

                    }
                    null
                }
            }

            // Only logs a warning when the result matches the constant; the id is still stored and
            // used by getDeviceInfo.
            if (deviceAdvertiserId == LIMIT_AD_ID_TRACKING_ID) {
                HeapLogger.warn("Ad ID is $LIMIT_AD_ID_TRACKING_ID. This happens on API level 33 when the com.google.android.gms.permission.AD_ID permission is not declared. It is also possible the user has set limitAdTrackingEnabled to true.")
            }
        }
    }

    private fun getDeviceType(): DeviceType {
        if (isChromebook) {
            return DeviceType.DEVICE_TYPE_DESKTOP
        }

        // Maps the resource value to a device type. Any value not listed yields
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

    companion object {
        const val LIBRARY_NAME = "android_core"
        const val LIMIT_AD_ID_TRACKING_ID = "00000000-0000-0000-0000-000000000000"
    }
}
