package io.heap.example

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.heap.core.Heap
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Runs [ExampleActivity] under Robolectric, the Android host here, against the capture server at the
 * first argument, and exits once the uploads had time to happen.
 */
fun main(args: Array<String>) {
    System.setProperty(BASE_URI_PROPERTY, args.firstOrNull() ?: "http://localhost:8765/")
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

const val BASE_URI_PROPERTY = "heap.example.baseUri"

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // Robolectric's default network has no internet capability, and the uploader waits for one.
        val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)

        val intent = Intent().putExtra(ExampleActivity.EXTRA_BASE_URI, System.getProperty(BASE_URI_PROPERTY))
        Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        // The main looper is paused under Robolectric: run it, with its clock, while the uploader works.
        repeat(UPLOAD_WAIT_MILLIS / 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        Heap.stopRecording()
    }

    companion object {
        const val UPLOAD_WAIT_MILLIS = 4_000
    }
}
