/*
 * Turns a JSON upload into a POST request builder and hands it to the server handler.
 */
package com.lanbetec.bi.blitzbi.data

import com.lanbetec.bi.common.BlitzUtility
import com.lanbetec.bi.networking.BlitzRequestBuilder
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import com.lanbetec.bi.networking.interfaces.IBlitzServerHandler

class BlitzBiEventDataHandler(private val mServerHandler: IBlitzServerHandler) {

    fun processJsonRequest(url: String, json: String, listener: IBlitzResponseListener<Any>) {
        mServerHandler.serverCall(postRequest(url, json), listener)
    }

    /** Fire and forget: the outcome is only logged. */
    fun processJsonRequestWithoutResponse(url: String, json: String, isEmergency: Boolean) {
        mServerHandler.serverCall(postRequest(url, json), object : IBlitzResponseListener<Any> {
            override fun success(data: Any?) {}

            override fun failure(error: Throwable, extraInfo: String) {
                BlitzUtility.getLogger().w("[BlitzBi]", "Request without response (emergency: $isEmergency) failed: $extraInfo")
            }
        })
    }

    private fun postRequest(url: String, json: String) =
        BlitzRequestBuilder<Any>(url, "", "POST", Any::class.java, json)
}
