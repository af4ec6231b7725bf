/*
 * Drives HeapBridgeSupport only through method names and argument maps. A fake delegate records
 * each outgoing invocation in received. When the invocation has a callbackId, the delegate answers
 * at once through handleResult with the value of answer, so a test can script the runtime's reply.
 * Each start uses a random nine-digit environment id. The tests cover recording, events,
 * pageviews, identity, properties, the relay of lifecycle calls and logs, and argument checks.
 */
package io.heap.core.support

import io.heap.core.await
import io.heap.core.common.contract.DataStoreUploaderOperations
import io.heap.core.common.proto.TrackProtos
import io.heap.core.heapApi
import io.heap.core.storedCustomEvents
import io.heap.core.storedMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** Drives the library the way a bridging runtime does: every call goes through handleInvocation. */
@RunWith(RobolectricTestRunner::class)
class HeapBridgeSupportTest {
    private val bridge = HeapBridgeSupport(RuntimeEnvironment.getApplication())

    /** What the runtime side received; it answers every invocation that expects a result with [answer]. */
    private val received = CopyOnWriteArrayList<Pair<String, Map<*, *>?>>()
    /**
     * By default every invocation is answered with null; the lifecycle test replaces this before
     * the call that needs a real answer.
     */
    private var answer: (String, Map<*, *>?) -> Any? = { _, _ -> null }
    private val delegate = object : HeapBridgeSupport.Delegate {
        override fun sendInvocation(method: String, arguments: Map<*, *>?, callbackId: String?) {
            received.add(method to arguments)
            // The reply reaches the bridge before sendInvocation returns.
            callbackId?.let { bridge.handleResult(it, answer(method, arguments), null) }
        }
    }

    private fun call(method: String, arguments: Map<Any, Any?> = mapOf()) = bridge.handleInvocation(method, arguments)

    private fun start(): String {
        // Any value from 100000000 to 999999999, so the id always has nine digits.
        val envId = (100_000_000..999_999_999).random().toString()
        // The options are passed as a nested map; the lifecycle test reads them back from
        // didStartRecording.
        call("startRecording", mapOf("environmentId" to envId, "options" to mapOf("baseUrl" to "http://localhost:1/", "uploadInterval" to 600)))
        return envId
    }

    private fun received(method: String) = received.filter { it.first == method }.map { it.second }

    private val sourceLibrary = mapOf("name" to "react-native", "version" to "1.0", "platform" to "js")

    @Test
    fun recordingTrackingAndPageviewsAreStored() {
        val envId = start()
        assertEquals(envId, call("environmentId"))

        // The returned map holds a pageviewKey, which later calls pass back to attach events to
        // this pageview.
        val home = call("trackPageview", mapOf("properties" to mapOf("title" to "Home"), "sourceLibrary" to sourceLibrary)) as Map<*, *>
        call("trackPageview", mapOf("properties" to mapOf("title" to "Cart")))
        // "buy" is tied to Home by its key even though Cart was tracked later; the number 2 is
        // stored as the string "2".
        call("track", mapOf("event" to "buy", "properties" to mapOf("qty" to 2), "pageviewKey" to home["pageviewKey"]!!))
        call("trackInteraction", mapOf("interaction" to "click", "nodes" to listOf(mapOf("nodeName" to "Button")), "callbackName" to "onPress"))
        // An interaction is given either as a builtin name or as a map holding "custom".
        call("trackInteraction", mapOf("interaction" to mapOf("custom" to "swipe"), "nodes" to listOf(mapOf("nodeName" to "View"))))

        val buy = await { storedCustomEvents("buy").firstOrNull() }
        assertEquals("Home", buy.pageviewInfo.title)
        assertEquals("2", buy.event.custom.propertiesMap["qty"]!!.string)
        // Waits until exactly two stored messages have interaction nodes.
        val interactions = await { storedMessages().map { it.event.interaction }.filter { it.nodesCount > 0 }.takeIf { it.size == 2 } }
        assertEquals(TrackProtos.Interaction.BuiltinKind.BUILTIN_KIND_CLICK, interactions.single { it.callbackName == "onPress" }.builtin)
        assertEquals("swipe", interactions.single { it.nodesList[0].nodeName == "View" }.custom)

        // deadKeys names pageview keys the runtime no longer holds; the result echoes the removed
        // ones as removedKeys.
        val done = call("trackPageview", mapOf("properties" to mapOf("title" to "Done"), "deadKeys" to listOf(home["pageviewKey"]))) as Map<*, *>
        assertEquals(listOf(home["pageviewKey"]), done["removedKeys"])

        call("stopRecording")
        // Once recording stops, environmentId returns null.
        assertNull(call("environmentId"))
    }

    @Test
    fun identityAndPropertiesAndGetters() {
        start()
        // sessionId stays null until fetchSessionId creates a session, and then it returns the
        // same id.
        assertNull(call("sessionId"))
        val sessionId = call("fetchSessionId") as String
        assertEquals(sessionId, call("sessionId"))

        call("identify", mapOf("identity" to "ada@example.com"))
        call("addEventProperties", mapOf("properties" to mapOf("a" to "1", "b" to "2")))
        call("removeEventProperty", mapOf("name" to "a"))
        call("track", mapOf("event" to "first"))
        call("clearEventProperties")
        call("track", mapOf("event" to "second"))

        assertEquals("ada@example.com", call("identity"))
        // "a" was removed before "first" was tracked, leaving only "b"; clearEventProperties
        // leaves "second" with none.
        assertEquals(setOf("b"), await { storedCustomEvents("first").firstOrNull() }.propertiesMap.keys)
        assertTrue(await { storedCustomEvents("second").firstOrNull() }.propertiesMap.isEmpty())
        // Added only now: the user row is written on another executor, and a property for a user not yet stored is lost.
        call("addUserProperties", mapOf("properties" to mapOf("plan" to "pro")))
        // Polls the data store's users to upload until the current user has pending properties;
        // userId is called again on each poll.
        val user = await {
            (heapApi.dataStoreSdkOperations as DataStoreUploaderOperations).getUsersToUpload()
                .firstOrNull { it.userId == call("userId") && it.pendingUserProperties.isNotEmpty() }
        }
        assertEquals("ada@example.com", user.identity)
        assertEquals(mapOf("plan" to "pro"), user.pendingUserProperties)

        call("resetIdentity")
        assertNull(call("identity"))
        // resetIdentity clears the identity and switches to a new user id.
        assertNotEquals(user.userId, call("userId"))
    }

    @Test
    fun runtimeBridgeRelaysLifecycleAndReissuesPageviews() {
        // attachRuntimeBridge returns false while no delegate is set, and true once one is.
        assertEquals(false, call("attachRuntimeBridge"))
        bridge.delegate = delegate
        assertEquals(true, call("attachRuntimeBridge"))
        start()
        val firstSession = call("fetchSessionId")
        val home = call("trackPageview", mapOf("properties" to mapOf("title" to "Home"), "sourceLibrary" to sourceLibrary)) as Map<*, *>

        // Resetting an identified user starts a new session; the runtime reissues the old pageview in it and answers its new key.
        call("identify", mapOf("identity" to "ada@example.com"))
        call("resetIdentity")
        // Set after resetIdentity: when the bridge asks the runtime to reissue a pageview, this
        // tracks "Home again" and answers with its key.
        answer = { method, _ ->
            if (method == "reissuePageview") {
                (call("trackPageview", mapOf("properties" to mapOf("title" to "Home again"), "sourceLibrary" to sourceLibrary)) as Map<*, *>)["pageviewKey"]
            } else {
                null
            }
        }
        // This key belongs to the previous session, so the bridge sends reissuePageview and
        // attaches "later" to the key it gets back.
        call("track", mapOf("event" to "later", "pageviewKey" to home["pageviewKey"]!!))

        val later = await { storedCustomEvents("later").firstOrNull() }
        assertEquals("Home again", later.pageviewInfo.title)
        assertEquals(home["pageviewKey"], received("reissuePageview").single()!!["pageviewKey"])
        // The options come back as sent, except that uploadInterval arrives as the Double 600.0.
        assertEquals(mapOf("baseUrl" to "http://localhost:1/", "uploadInterval" to 600.0), received("didStartRecording").single()!!["options"])
        // sessionDidStart is sent twice: once for the first session and once for the session
        // started by resetIdentity, which "later" belongs to.
        assertEquals(listOf(firstSession, later.sessionInfo.id), received("sessionDidStart").map { it!!["sessionId"] })

        call("stopRecording")
        // didStopRecording is awaited rather than checked at once.
        await { received("didStopRecording").singleOrNull() }
    }

    @Test
    fun logChannelAndHeapLoggerMethods() {
        // Level names are lowercase; "Debug" is rejected at the end of the file.
        call("heapLogger_setLogLevel", mapOf("logLevel" to "debug"))
        assertEquals("debug", call("heapLogger_logLevel"))

        // Returns false without a delegate, true on the first attach, and false when already
        // attached.
        assertEquals(false, call("attachLogChannel"))
        bridge.delegate = delegate
        assertEquals(true, call("attachLogChannel"))
        assertEquals(false, call("attachLogChannel"))
        call("heapLogger_log", mapOf("logLevel" to "warn", "message" to "shown", "source" to "js"))
        // "trace" is below the "debug" level set above, so it is not relayed.
        call("heapLogger_log", mapOf("logLevel" to "trace", "message" to "below the level", "source" to "js"))
        // After detachListeners, log calls are no longer relayed to the delegate.
        bridge.detachListeners()
        call("heapLogger_log", mapOf("logLevel" to "warn", "message" to "after detach", "source" to "js"))

        // Filtering on source "js" keeps only the entries this test logged.
        assertEquals(listOf(mapOf("logLevel" to "warn", "message" to "shown", "source" to "js")),
            received("heapLogger_log").filter { it!!["source"] == "js" })
    }

    @Test
    fun unknownMethodsAndMissingArgumentsAreRejected() {
        // An unknown name throws UnknownMethodException. A missing required argument
        // (environmentId, nodes) or an unknown log level throws InvalidParametersException.
        assertThrows(UnknownMethodException::class.java) { call("trackEverything") }
        assertThrows(InvalidParametersException::class.java) { call("startRecording") }
        assertThrows(InvalidParametersException::class.java) { call("trackInteraction", mapOf("interaction" to "click")) }
        assertThrows(InvalidParametersException::class.java) { call("heapLogger_setLogLevel", mapOf("logLevel" to "Debug")) }
    }
}
