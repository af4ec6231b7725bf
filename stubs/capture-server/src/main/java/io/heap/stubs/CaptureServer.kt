/*
 * Stand-in for the capture server that the library uploads to (Options.baseUri), which cannot be had
 * here. It parses each body posted to the three capture routes with core's generated classes,
 * prints what it received, and answers 200 for a body that parses and 400 for one that does not.
 */
package io.heap.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.IdentifyProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.proto.UserPropertiesProtos
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class CaptureServer(port: Int) {
    /** What was received, one line per message, as printed. */
    val received = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/api/capture/v2/") { exchange -> handle(exchange) }
    }

    val port: Int get() = server.address.port

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestURI.path.removePrefix("/api/capture/v2/")
        val status = try {
            val body = exchange.requestBody.readBytes().let {
                if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it.inputStream()).readBytes() else it
            }
            val lines = when (route) {
                "track" -> TrackProtos.MessageBatch.parseFrom(body).eventsList.map {
                    "track env=${it.envId} user=${it.userId} session=${it.sessionInfo.id} ${describe(it)}"
                }
                "identify" -> IdentifyProtos.UserIdentification.parseFrom(body).let {
                    listOf("identify env=${it.envId} user=${it.userId} identity=${it.identity}")
                }
                "add_user_properties" -> UserPropertiesProtos.UserProperties.parseFrom(body).let {
                    listOf("add_user_properties env=${it.envId} user=${it.userId} properties=${it.propertiesMap.strings()}")
                }
                else -> null
            }
            lines?.forEach {
                println(it)
                received.add(it)
            }
            if (lines == null) 404 else 200
        } catch (e: IOException) {
            println("$route: body does not parse (${e.message})")
            400
        }
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
    }

    private fun describe(message: TrackProtos.Message) = when {
        message.hasPageview() -> "pageview ${message.pageviewInfo.id}"
        message.hasSession() -> "session start"
        message.event.hasCustom() ->
            "custom event ${message.event.custom.name} ${message.event.custom.propertiesMap.strings()}"
        else -> "event ${message.event.toString().lines().drop(1).joinToString(" ") { it.trim() }}"
    }

    private fun Map<String, CommonProtos.Value>.strings() = mapValues { it.value.string }
}

/** Starts the stand-in on the port given as the first argument (8765 when none is given). */
fun main(args: Array<String>) {
    val server = CaptureServer(args.firstOrNull()?.toInt() ?: 8765)
    server.start()
    println("Capture server stand-in listening on http://localhost:${server.port}/")
}
