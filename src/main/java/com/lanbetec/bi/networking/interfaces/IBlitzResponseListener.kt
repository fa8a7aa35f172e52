/*
 * Receives a request's typed outcome.
 */
package com.lanbetec.bi.networking.interfaces

interface IBlitzResponseListener<T> {
    fun success(data: T?)
    fun failure(error: Throwable, extraInfo: String)
}
