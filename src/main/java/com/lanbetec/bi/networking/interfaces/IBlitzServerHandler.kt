/*
 * Sends a request and reports its typed outcome to the listener.
 */
package com.lanbetec.bi.networking.interfaces

import com.lanbetec.bi.networking.BlitzRequestBuilder

interface IBlitzServerHandler {
    fun <T> serverCall(requestBuilder: BlitzRequestBuilder<T>, responseListener: IBlitzResponseListener<T>)
}
