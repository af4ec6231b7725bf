/*
 * Contract for reading a vendor id from a Context, possibly null.
 */
package io.heap.core.identifier

import android.content.Context

interface VendorIdRetriever {
    fun getVendorId(context: Context): String?
}
