/*
 * Stops a Looper: quitSafely on API 18 and later, which still runs messages already due; older
 * versions quit it only if it isn't the main Looper.
 */
package io.heap.core.upload.util

import android.annotation.SuppressLint
import android.os.Build
import android.os.Looper

internal object LooperCompat {

    @Suppress("RedundantSuppression")
    @SuppressLint("NewApi")
    fun quit(looper: Looper) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            looper.quitSafely()
        } else if (looper != Looper.getMainLooper()) {
            looper.quit()
        }
    }
}
