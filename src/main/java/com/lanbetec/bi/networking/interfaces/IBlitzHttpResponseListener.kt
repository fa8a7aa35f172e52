/*
 * Receives a request's raw HTTP outcome: the response, or the throwable that ended it.
 */
package com.lanbetec.bi.networking.interfaces

import com.lanbetec.bi.networking.BlitzRequestBuilder
import okhttp3.ResponseBody
import retrofit2.Response

interface IBlitzHttpResponseListener {
    fun <T> onHttpResponse(requestBuilder: BlitzRequestBuilder<T>, response: Response<ResponseBody>?, throwable: Throwable?)
}
