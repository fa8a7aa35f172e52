/*
 * Runs BlitzBiService end to end under Robolectric: events go into the Room database, are posted
 * in batches to a local HTTP server and leave the database once delivered. The tests poll the
 * received batches and the database rather than the handler. They cover batch size and common
 * params, sends while a flush is in flight, storage while the server is down, and session start,
 * pause and timeout.
 */
package com.lanbetec.bi.blitzbi

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanbetec.bi.db.helper.BlitzBiEventDbHelper
import com.lanbetec.bi.stub.BlitzServerStub
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlitzBiServiceTest {
    private val service = BlitzBiService.instance
    /**
     * Reserves a free loopback port by opening a socket and closing it at once, so each test can
     * start its server later on a port the service already targets.
     */
    private val port = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private var stub: BlitzServerStub? = null

    @After
    fun tearDown() {
        stub?.stop()
        // params lives on the shared singleton, so without this reset one test's timeout would
        // carry into the next.
        service.params = emptyMap()
    }

    private fun start(batchSize: Int) =
        service.start(RuntimeEnvironment.getApplication(), "app-1", "dev-1", "http://127.0.0.1:$port/events", batchSize, false)

    /**
     * Calls check up to 160 times at 50 ms intervals, about 8 seconds, and returns the first
     * non-null result, failing otherwise. The throw after fail is never reached; it only lets the
     * function end without a return.
     */
    private fun <T> waitFor(what: String, check: () -> T?): T {
        repeat(160) {
            check()?.let { return it }
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
        throw AssertionError()
    }

    private fun JsonObject.events() = getAsJsonArray("events").map { it.asJsonObject }

    /**
     * Pairs each received event with its whole batch, so callers can read that batch's
     * commonParams.
     */
    private fun receivedEvents() = stub!!.batches.flatMap { batch -> batch.events().map { batch to it } }

    /** The first received event of this name, with the batch it came in. */
    private fun waitForEvent(name: String) =
        waitFor(name) { receivedEvents().firstOrNull { it.second["eventName"].asString == name } }

    /**
     * Each call builds a new helper, but with the same application context BlitzBiDatabase.get
     * hands back the same database.
     */
    private fun storedNames() = BlitzBiEventDbHelper().allEvents.map { it.event!!["eventName"] }

    @Test
    fun eventsGoOutInBatchesWithCommonParamsAndLeaveTheDatabase() {
        stub = BlitzServerStub.start(port)
        start(3)
        val names = (0..6).map { "e$it" }
        names.forEach { service.sendEvent(mapOf("eventName" to it)) }
        service.onPause()
        names.forEach { waitForEvent(it) }
        // takeIf turns false into null, so waitFor keeps polling until the database is empty.
        waitFor("empty database") { BlitzBiEventDbHelper().allEvents.isEmpty().takeIf { it } }
        val batches = stub!!.batches
        // Seven events with a batch size of 3 cannot fit one batch: no batch may exceed 3, and at
        // least one must be full.
        assertTrue(batches.all { it.events().size <= 3 } && batches.any { it.events().size == 3 })
        for (batch in batches) {
            val common = batch.getAsJsonObject("commonParams")
            assertEquals("dev-1", common["blitzDeviceId"].asString)
            assertTrue(common["blitzSessionId"].asString.isNotEmpty())
            assertTrue(batch.events().all { it.has("client_event_time") })
        }
    }

    @Test
    fun aFlushThatAnEventStartsWaitsForTheFlushInFlight() {
        // Answers each batch only after 500 ms, so a flush stays in flight.
        val batches = CopyOnWriteArrayList<JsonObject>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            batches += JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
            Thread.sleep(500)
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("{\"status\":\"ok\"}".toByteArray()) }
        }
        server.start()
        try {
            fun sent() = batches.flatMap { it.events() }.map { it["eventName"].asString }
            start(2)
            service.onPause()
            waitFor("pause batch") { sent().takeIf { "blitz_session_pause" in it } }
            service.sendEvents(listOf(mapOf("eventName" to "e0"), mapOf("eventName" to "e1")))
            waitFor("e1") { sent().takeIf { "e1" in it } }
            // This equals its own distinct() only if no event name was received twice across all
            // batches.
            assertEquals(sent().distinct(), sent())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun eventsStayStoredWhileTheServerIsDownAndGoOutAtALaterFlush() {
        // Batches of one: each event makes a send attempt that fails.
        start(1)
        val names = (0..19).map { "e$it" }
        service.sendEvents(names.map { mapOf("eventName" to it) })
        waitFor("stored events") { storedNames().takeIf { it.containsAll(names) } }
        // Gives the failing send attempts time to finish, then checks that the events are all
        // still stored.
        Thread.sleep(300)
        assertTrue(storedNames().containsAll(names))

        stub = BlitzServerStub.start(port)
        service.onPause()
        names.forEach { waitForEvent(it) }
        waitFor("empty database") { BlitzBiEventDbHelper().allEvents.isEmpty().takeIf { it } }
    }

    @Test
    fun sessionsStartPauseAndTimeOut() {
        // Params are strings. A one-second timeout lets the 2.1 s sleep below outlast it.
        service.params = mapOf("sessionTimeoutInSeconds" to "1")
        stub = BlitzServerStub.start(port)
        start(50)
        service.onPause()
        val (firstBatch, sessionStart) = waitForEvent("blitz_session_start")
        assertEquals(1, sessionStart["int_field0"].asInt)
        waitForEvent("blitz_session_length")
        waitForEvent("blitz_session_pause")
        val firstSession = firstBatch.getAsJsonObject("commonParams")["blitzSessionId"].asString

        // Resuming after the timeout has passed must start a new session, so the later batch
        // carries a different session id.
        Thread.sleep(2100)
        service.onResume()
        service.onPause()
        val (batch, _) = waitForEvent("user_lifetime_metrics")
        assertNotEquals(firstSession, batch.getAsJsonObject("commonParams")["blitzSessionId"].asString)
    }
}
