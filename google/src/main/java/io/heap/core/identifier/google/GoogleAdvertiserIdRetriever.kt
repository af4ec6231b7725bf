/*
 * Fetches the device advertising ID through Google Play services' AdvertisingIdClient, turning any
 * exception into a logged warning and a null result. When the ID matches the zeroed constant, the
 * code only adds a debug log and still returns that ID unchanged.
 */
package io.heap.core.identifier.google

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.heap.core.identifier.AdvertiserIdRetriever
import io.heap.core.logs.HeapLogger

/**
 * Google-specific implementation of AdvertiserIdRetriever. This class uses the Google Advertising
 * ID API to retrieve the advertising ID.
 */
internal class GoogleAdvertiserIdRetriever : AdvertiserIdRetriever {
    override fun getAdvertiserId(context: Context): String? {
        val deviceAdvertiserId: String? = try {
            // Any Exception thrown here, of whatever type, is caught below, so callers never see a
            // throw from this method.
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            HeapLogger.warn(
                "Failed to retrieve advertiser ID. Returning null.",
                throwable = e
            )
            null
        }
        // This is plain string equality, so a null from the catch skips the debug log and is
        // returned as is.
        if (deviceAdvertiserId == LIMIT_AD_ID_TRACKING_ID) {
            HeapLogger.debug(
                "Ad ID is 00000000-0000-0000-0000-000000000000. This happens on API level 33 when " +
                        "the com.google.android.gms.permission.AD_ID permission is not declared. It " +
                        "is also possible the user has set limitAdTrackingEnabled to true."
            )
        }
        return deviceAdvertiserId
    }

    companion object {
        private const val LIMIT_AD_ID_TRACKING_ID =
            "00000000-0000-0000-0000-000000000000"
    }
}
