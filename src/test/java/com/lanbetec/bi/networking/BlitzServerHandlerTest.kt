/*
 * Sends requests through BlitzServerHandler to a stub server on a free port and checks what
 * reaches the listener: the parsed answer, the HTTP error message or the parse error. Each test
 * waits on a latch of one that either callback releases.
 */
package com.lanbetec.bi.networking

import com.google.gson.JsonSyntaxException
import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import com.lanbetec.bi.stub.BlitzServerStub
import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlitzServerHandlerTest {
    data class Status(val status: String)

    private val stub = BlitzServerStub.start(0)
    private val url = "http://127.0.0.1:${stub.port}/events"
    private val latch = CountDownLatch(1)
    private var result: Any? = null
    private var failure: Pair<Throwable, String>? = null
    private val listener = object : IBlitzResponseListener<Status> {
        override fun success(data: Status?) {
            result = data
            latch.countDown()
        }

        override fun failure(error: Throwable, extraInfo: String) {
            failure = error to extraInfo
            latch.countDown()
        }
    }

    @After
    fun tearDown() = stub.stop()

    private fun call(body: String, responseType: Type = Status::class.java) {
        BlitzServerHandler(BaseUrls(url)).serverCall(BlitzRequestBuilder(url, "", "POST", responseType, body), listener)
        // Fails the test if neither callback arrives within five seconds.
        assertTrue(latch.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun successBodyIsParsedIntoTheResponseType() {
        // With both commonParams and events present, the stub answers with a body that parses into
        // Status("ok").
        call("{\"commonParams\": {}, \"events\": []}")
        assertEquals(Status("ok"), result)
    }

    @Test
    fun failurePassesTheErrorMessage() {
        // Without commonParams the stub answers 400. extraInfo is the throwable's own message,
        // which begins with HTTP 400.
        call("{\"events\": []}")
        val (error, message) = failure!!
        assertEquals(error.message, message)
        assertTrue(message.startsWith("HTTP 400"))
    }

    @Test
    fun aBodyThatDoesNotParseIntoTheResponseTypeGivesFailure() {
        // The answer is a JSON object but the requested type is an array, so Gson's parse fails
        // with JsonSyntaxException.
        call("{\"commonParams\": {}, \"events\": []}", Array<Status>::class.java)
        assertTrue(failure!!.first is JsonSyntaxException)
    }
}
