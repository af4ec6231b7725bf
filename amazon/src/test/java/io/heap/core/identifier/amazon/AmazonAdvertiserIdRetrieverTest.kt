/*
 * Tests, under Robolectric, that the advertiser id core captures follows the Fire OS secure
 * settings. Each test writes "advertising_id" and sometimes "limit_ad_tracking" into the
 * application's Settings.Secure, then reads back the id core put in the device info.
 */
package io.heap.core.identifier.amazon

import android.provider.Settings
import io.heap.core.common.util.ContextInfoBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AmazonAdvertiserIdRetrieverTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /** The advertiser id core puts in the device info, from the provider it finds by ServiceLoader; "" for none. */
    private fun capturedAdvertiserId() = ContextInfoBuilder(RuntimeEnvironment.getApplication())
        .apply { fetchAdvertiserId() }.deviceInfo.advertiserId

    @Test
    fun coreCapturesFireOsAdvertiserId() {
        Settings.Secure.putString(resolver, "advertising_id", "fire-ad-id")
        // A zero limit flag leaves tracking allowed, so the written id should come back unchanged.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0)

        assertEquals("fire-ad-id", capturedAdvertiserId())
    }

    @Test
    fun limitedTrackingGivesNoIdAndMissingSettingStillReadsIt() {
        Settings.Secure.putString(resolver, "advertising_id", "fire-ad-id")
        // No limit flag has been written yet here, and the id is still expected.
        assertEquals("fire-ad-id", capturedAdvertiserId())

        // Turning the flag on afterwards must make the next capture report the empty string.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1)
        assertEquals("", capturedAdvertiserId())
    }
}
