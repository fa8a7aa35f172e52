/*
 * One request: where it goes, its JSON body, the type its answer is parsed into, and the caller's
 * listener.
 */
package com.lanbetec.bi.networking

import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import java.lang.reflect.Type

class BlitzRequestBuilder<T>(
    val baseUrl: String,
    val path: String,
    val reqType: String,
    val responseType: Type,
    val body: String
) {
    var responseBlock: IBlitzResponseListener<T>? = null
}
