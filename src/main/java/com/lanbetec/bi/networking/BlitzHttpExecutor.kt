/*
 * Posts a request builder's JSON body with Retrofit/OkHttp, asynchronously, and reports the
 * response, or a throwable (retrofit2.HttpException for a non-2xx answer), to the listener.
 */
package com.lanbetec.bi.networking

import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.networking.interfaces.IBlitzHttpResponseListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

internal interface BlitzApi {
    @POST
    fun post(@Url url: String, @Body body: RequestBody): Call<ResponseBody>
}

internal class BlitzHttpExecutor(baseUrls: BaseUrls) {
    // Callbacks run on OkHttp's thread: Retrofit's default would post them to the main looper.
    private val mApi = Retrofit.Builder()
        .baseUrl(baseUrls.baseUrl.toHttpUrl().resolve("/")!!)
        .callbackExecutor { it.run() }
        .build()
        .create(BlitzApi::class.java)

    fun <T> executeRequest(requestBuilder: BlitzRequestBuilder<T>, listener: IBlitzHttpResponseListener) {
        val body = requestBuilder.body.toRequestBody("application/json; charset=utf-8".toMediaType())
        mApi.post(requestBuilder.baseUrl + requestBuilder.path, body).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    listener.onHttpResponse(requestBuilder, response, null)
                } else {
                    listener.onHttpResponse(requestBuilder, null, HttpException(response))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                listener.onHttpResponse(requestBuilder, null, t)
            }
        })
    }
}
