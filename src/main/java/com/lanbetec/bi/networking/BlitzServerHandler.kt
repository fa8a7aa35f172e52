/*
 * Sends requests through a BlitzHttpExecutor and turns raw HTTP results into typed callbacks.
 * serverCall stores the caller's IBlitzResponseListener on the builder's responseBlock before it
 * passes the builder to the executor with this handler as the HTTP listener. onHttpResponse
 * reads that listener back from the same builder. A throwable goes to failure; otherwise the body
 * is parsed with Gson into the builder's responseType and passed to success. The builder is the
 * only state that links a request to its listener.
 */
package com.lanbetec.bi.networking

import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.networking.interfaces.IBlitzHttpResponseListener
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import com.lanbetec.bi.networking.interfaces.IBlitzServerHandler
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Handles all kind of network calls
 */
internal class BlitzServerHandler(baseUrls: BaseUrls) : IBlitzHttpResponseListener, IBlitzServerHandler {

    private val mBlitzLogger by lazy { BlitzDI.createBlitzLogger() }

    private val mHttpExecutor: BlitzHttpExecutor

    private val BLITZ_INTERNET_ERROR_CODES =
        ArrayList(
            listOf(
                -1,
                1,
                2,
                100,
                101,
                -1001,
                -1003,
                -1004,
                -1005,
                -1006,
                -1009,
                -1011,
                -1018,
                -1020
            )
        )
    private val BLITZ_SERVER_ERROR_CODES =
        ArrayList(
            listOf(
                121,
                122,
                123,
                124,
                300,
                301,
                303,
                307,
                308,
                309,
                310,
                311,
                -999,
                -1002,
                -1010,
                -1011,
                -1013,
                -1015,
                -1016,
                -1017,
                -1021,
                -1201,
                -1202,
                -1203,
                -1204,
                -1205,
                -1206
            )
        )
    private val BLITZ_BAD_REQUEST_ERROR_CODES =
        ArrayList(listOf(-1011))
    private val BLITZ_RECOVERABLE_ERROR_CODES =
        ArrayList(
            listOf(
                110,
                111,
                112,
                113,
                120,
                302,
                304,
                305,
                306,
                -998,
                -999,
                -1007,
                -1008,
                -1012,
                -1014,
                -1019,
                -1200
            )
        )

    init {
        // One executor is built per handler from the base URLs given to the constructor, and every
        // serverCall on this handler reuses it.
        mHttpExecutor = BlitzHttpExecutor(baseUrls)
    }

    override fun <T> serverCall(
        requestBuilder: BlitzRequestBuilder<T>,
        responseListener: IBlitzResponseListener<T>
    ) {
        requestBuilder.responseBlock = responseListener
        mHttpExecutor.executeRequest(requestBuilder, this)
    }

    override fun <T> onHttpResponse(
        requestBuilder: BlitzRequestBuilder<T>,
        response: Response<ResponseBody>?, throwable: Throwable?,
    ) {
        // Any exception here is caught, logged and passed to the listener's failure: a Gson parse
        // error, a body read error, or one thrown by the listener's own success or failure code.
        try {
            val responseListener = requestBuilder.responseBlock
            // With no listener stored on the builder, the result is dropped and nothing is logged.
            if (responseListener != null) {
                if (throwable != null) {
                    // The throwable's message is passed as the error text, and the fixed fallback
                    // text is used when the message is null.
                    responseListener.failure(throwable, throwable.message ?: "Some error occurred !!")
                    mBlitzLogger.d("[BlitzBi]", "Got failure response for " +
                            "${requestBuilder.responseType} -- ${requestBuilder.baseUrl}${requestBuilder.path} " +
                            " -- Error= ${throwable.message}--stackTrace: ${throwable.stackTrace} --stackTrackString: ${throwable.stackTraceToString()}  " +
                            " localisedMessage: ${throwable.localizedMessage}"
                    )

                    mBlitzLogger.d("[BlitzBi]","Got failure response for  -- Error= $throwable")
                    return
                }
                // When both response and throwable are null, no callback is made.
                if (response != null) {
                    // A missing body gives a null string. Gson returns null for null input, so
                    // success then receives null rather than a parsed object.
                    val str = response.body()?.string()
                    mBlitzLogger.d("[BlitzBi]","Got success response for  -- Response=$str")
                    responseListener.success(
                        BlitzParser.getInstance().getmGson().fromJson(
                            str,
                            requestBuilder.responseType
                        )
                    )
                    mBlitzLogger.d("[BlitzBi]","Got success response for ${requestBuilder.reqType} -- ${requestBuilder.baseUrl}${requestBuilder.path} -- Response=$str")
                }
            }
        } catch (e: Exception) {
            mBlitzLogger.w("[BlitzBi]","Error while handling on Http Response with error",e)
            mBlitzLogger.d("[BlitzBi]","Error while handling on Http Response with error $e")
            requestBuilder.responseBlock?.failure(e, e.message ?: "Some error occurred !!")
        }
    }
}
