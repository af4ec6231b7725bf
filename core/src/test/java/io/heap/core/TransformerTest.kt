/*
 * Checks that transformers added to Heap before recording starts rewrite an event before it is
 * stored. EnvTransformer acts only on events whose environment id equals the one it is given after
 * startHeap returns, so transformers left over from other tests leave these events alone. The
 * first test expects the sync transformer's properties, then the async one's, in sessionReplay.
 * The other tests check that clear frees a name, that a throwing transformer does not block the
 * event, and that a repeated name is not registered again.
 */
package io.heap.core

import io.heap.core.transform.ContentsquareProperties
import io.heap.core.transform.TransformPipeline
import io.heap.core.transform.TransformableEvent
import io.heap.core.transform.contract.Transformer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Transformers cannot be removed, so each one here acts only on the environment of its own test. */
@RunWith(RobolectricTestRunner::class)
class TransformerTest {
    /**
     * The registered list can be shared by several instances, so one test can see which
     * registrations were accepted, and in what order.
     */
    private class EnvTransformer(
        name: String,
        runAsync: Boolean = false,
        private val registered: MutableList<String> = mutableListOf(),
        private val change: (TransformableEvent) -> Unit
    ) : Transformer(name, runAsync) {
        /**
         * Set only after startHeap returns the environment id; transform compares each event's
         * environmentId with it.
         */
        var envId = ""

        /**
         * This runs only for an accepted registration, so a dropped duplicate never adds its name.
         */
        override fun onRegisteredWithHeap() {
            registered += name
        }

        override fun transform(event: TransformableEvent) {
            if (event.environmentId == envId) change(event)
        }
    }

    /**
     * Argument order differs from the encoded order: properties("second") is encoded as
     * "cs:second%2Fuu%2Fs%2Fpv%2Fts", which is id, the fifth argument, session, pv, then ts.
     */
    private fun properties(id: String, session: String = "s") = ContentsquareProperties(id, "pv", session, "ts", "uu")

    @Test
    fun syncAndAsyncTransformersChangeTheStoredEvent() {
        // This copies the event's own sessionId, so the expected string below embeds the stored
        // session id; the async transformer keeps the default "s".
        val sync = EnvTransformer("sync") { it.contentsquareProperties = properties("first", it.sessionId) }
        val async = EnvTransformer("async", runAsync = true) { it.contentsquareProperties = properties("second") }
        Heap.addTransformer(sync)
        Heap.addTransformer(async)
        val envId = startHeap()
        sync.envId = envId
        async.envId = envId
        Heap.track("checkout")

        val message = await { storedCustomEvents("checkout").firstOrNull { it.envId == envId } }
        // One "cs:" entry per transformer, joined by ";", with the sync transformer's entry first.
        assertEquals("cs:first%2Fuu%2F${message.sessionInfo.id}%2Fpv%2Fts;cs:second%2Fuu%2Fs%2Fpv%2Fts", message.sessionReplay)
        // cspid holds the value set by the async transformer, whose entry comes last.
        assertEquals("second", message.csProperties.cspid)
    }

    @Test
    fun aNameRegisteredBeforeAClearCanBeRegisteredAgain() {
        val registered = mutableListOf<String>()
        val pipeline = TransformPipeline()
        pipeline.add(EnvTransformer("tagging", registered = registered) {})
        pipeline.clear()
        // After clear the same name is accepted again, so onRegisteredWithHeap runs twice.
        pipeline.add(EnvTransformer("tagging", registered = registered) {})
        assertEquals(listOf("tagging", "tagging"), registered)
    }

    @Test
    fun failingTransformerIsSkippedAndADuplicateNameIsDropped() {
        val registered = mutableListOf<String>()
        // The first transformer throws, the second sets "kept", and the third reuses the name
        // "tagging".
        val transformers = listOf(
            EnvTransformer("failing", registered = registered) { throw IllegalStateException("broken") },
            EnvTransformer("tagging", registered = registered) { it.contentsquareProperties = properties("kept") },
            EnvTransformer("tagging", registered = registered) { it.contentsquareProperties = properties("dropped") }
        )
        transformers.forEach(Heap::addTransformer)
        val envId = startHeap()
        transformers.forEach { it.envId = envId }
        Heap.track("order")

        val message = await { storedCustomEvents("order").firstOrNull { it.envId == envId } }
        // The exception does not stop the event, and only the first "tagging" transformer changed
        // it.
        assertEquals("kept", message.csProperties.cspid)
        assertEquals("cs:kept%2Fuu%2Fs%2Fpv%2Fts", message.sessionReplay)
        // The duplicate never reaches onRegisteredWithHeap, so "tagging" appears once.
        assertEquals(listOf("failing", "tagging"), registered)
    }
}
