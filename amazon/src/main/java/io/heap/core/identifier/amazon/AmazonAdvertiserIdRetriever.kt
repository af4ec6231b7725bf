/*
 * Reads Amazon FireOS secure settings to return the device advertiser ID, or null when the user
 * limits ad tracking or no ID can be read. The tracking flag is checked first, and only when it is
 * unset or zero does the method go on to read the ID itself.
 */
package io.heap.core.identifier.amazon

import android.content.Context
import android.provider.Settings
import io.heap.core.identifier.AdvertiserIdRetriever
import io.heap.core.logs.HeapLogger

/**
 * Retrieves the advertiser identifier (ID) from Amazon FireOS devices.
 */
class AmazonAdvertiserIdRetriever : AdvertiserIdRetriever {

    /**
     * Retrieves the advertiser ID from the device.
     */
    override fun getAdvertiserId(context: Context): String? {
        val contentResolver = context.contentResolver
        // A stored value of 0 means the user has not limited ad tracking; any other value means they have.
        val limitAdTracking = try {
            Settings.Secure.getInt(contentResolver, "limit_ad_tracking") != 0
        } catch (e: Settings.SettingNotFoundException) {
            HeapLogger.debug(
                "No value found for `limit_ad_tracking`. " +
                        "This typically occurs on non-Amazon devices and devices running a version of FireOS older than 5.1. " +
                        "Heap will still attempt to capture the advertiser ID.",
                throwable = e
            )
            // A missing flag is treated as not limited, so the ID read below is still attempted.
            false
        }

        if (limitAdTracking) {
            HeapLogger.info("User is limiting advertiser ID tracking. " +
                    "Advertiser ID will not be captured.")
            // Returns before reading the ID, so a limited user's ID is never fetched.
            return null
        }

        return try {
            Settings.Secure.getString(contentResolver, "advertising_id")?.also {
                // The child-profile value is only logged; it is still returned to the caller
                // rather than mapped to null.
                if (it == CHILD_PROFILE_AD_ID) {
                    HeapLogger.debug("Ad ID is $CHILD_PROFILE_AD_ID. " +
                            "This happens when attempting to retrieve the advertiser ID for a child profile.")
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            HeapLogger.warn("Failed to retrieve advertiser ID. Returning null.", throwable = e)
            null
        }
    }

    companion object {
        private const val CHILD_PROFILE_AD_ID = "00000000-0000-0000-0000-000000000000"
    }
}
