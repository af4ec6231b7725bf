package io.heap.core

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import io.heap.core.api.HeapApiImpl
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.common.bail.Bailer
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.proto.TrackProtos
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.net.URI
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/** Options for a test run: uploads go to [baseUri], which no server answers unless a test starts one. */
internal fun testOptions(baseUri: URI = URI("http://localhost:1/"), uploadInterval: Double = 600.0) =
    Options(baseUri = baseUri, uploadInterval = uploadInterval)

/**
 * Starts recording a new environment, so each test gets a fresh user and state; returns its id. The
 * device gets a network with internet access, which Robolectric's default network lacks.
 */
internal fun startHeap(options: Options = testOptions()): String {
    val context = RuntimeEnvironment.getApplication()
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    val envId = (100_000_000..999_999_999).random().toString()
    Heap.startRecording(context, envId, options)
    return envId
}

internal val heapApi: HeapApiImpl get() = Heap.getHeapApi() as HeapApiImpl

/** Makes the active session expire a millisecond ago, so the next call that needs one starts a new session. */
internal fun expireSession() {
    val state = heapApi.stateManager.currentState()
    val expired = state.environment.toBuilder().setSessionExpirationDate(Date().time - 1).build()
    heapApi.stateManager.overrideStateTestingOnly(state.copy(environment = expired))
}

/** Every message in the local store that waits for upload, in every user and session. */
internal fun storedMessages(): List<TrackProtos.Message> {
    val store = heapApi.dataStoreSdkOperations as DataStoreUploaderOperations
    return store.getUsersToUpload().flatMap { user ->
        user.sessionIds.flatMap { session ->
            store.getPendingMessages(user.environmentId, user.userId, session, 10_000).map { it.second }
        }
    }
}

internal fun storedCustomEvents(name: String) =
    storedMessages().filter { it.event.custom.name == name }

/**
 * Runs the main looper for [millis] of real time and moves Robolectric's clock along with it, so
 * delayed work (the upload timer) comes due.
 */
internal fun idle(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

/** Polls [probe] until it gives a non-null value, idling between tries; fails if Heap bailed. */
internal fun <T : Any> await(timeoutMillis: Long = 5_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        assertFalse("Heap bailed", Bailer.hasBailed())
        probe()?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
        idle(20)
    }
}

/**
 * A local capture server that records what the library posts and answers with [status]. Robolectric
 * ends the uploader's thread after each test, so a test class holds at most one test that uploads.
 */
internal class CaptureServer(@Volatile var status: Int = 200) : AutoCloseable {
    class Request(val path: String, val query: String, val body: ByteArray)

    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val body = GZIPInputStream(exchange.requestBody).readBytes()
            requests.add(Request(exchange.requestURI.path, exchange.requestURI.rawQuery ?: "", body))
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    val baseUri: URI get() = URI("http://localhost:${server.address.port}/")

    fun bodies(route: String) = requests.filter { it.path == "/api/capture/v2/$route" }

    fun trackedEvents() = bodies("track").flatMap { TrackProtos.MessageBatch.parseFrom(it.body).eventsList }

    override fun close() = server.stop(0)
}

/** A source and bridge that records what it is told; Heap notifies from its own threads. */
internal class Recorder(override val name: String) : Source, RuntimeBridge {
    override val version = "1"
    val calls = CopyOnWriteArrayList<String>()
    val startOptions = CopyOnWriteArrayList<Options>()

    fun awaitCalls(vararg expected: String) = await { calls.takeIf { it.containsAll(expected.toList()) } }

    override suspend fun onStartRecording(options: Options) {
        calls.add("start")
        startOptions.add(options)
    }
    override suspend fun onStopRecording() { calls.add("stop") }
    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
        calls.add("session $sessionId foregrounded=$foregrounded")
    }
    override suspend fun onApplicationForegrounded(timestamp: Date) { calls.add("foreground") }
    override suspend fun onApplicationBackgrounded(timestamp: Date) { calls.add("background") }
    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {
        calls.add("activity ${activity.activityClassName}")
    }
    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = null
    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? = null
}
