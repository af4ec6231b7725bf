/*
 * Contract for reading an advertiser id from a Context, possibly null.
 */
package io.heap.core.identifier

import android.content.Context

interface AdvertiserIdRetriever {
    fun getAdvertiserId(context: Context): String?
}
