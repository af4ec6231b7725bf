package io.heap.example

import android.app.Activity
import android.os.Bundle
import io.heap.core.Heap
import io.heap.core.Options
import java.net.URI

/** A one-screen app that records with Heap: it starts recording, tracks an event and names its user. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val baseUri = URI(intent.getStringExtra(EXTRA_BASE_URI) ?: "http://localhost:8765/")
        Heap.startRecording(this, ENVIRONMENT_ID, Options(baseUri = baseUri, uploadInterval = 1.0))
        Heap.track("example_opened", mapOf("screen" to "main", "launches" to 1))
        Heap.identify("example-user@example.com")
        Heap.addUserProperties(mapOf("plan" to "free"))
    }

    companion object {
        const val ENVIRONMENT_ID = "1234567890"
        const val EXTRA_BASE_URI = "baseUri"
    }
}
