/*
 * Stand-in for the MoEngage core SDK, which no registry serves: the values every request to the
 * MoEngage servers carries.
 */
package com.moengage.core.internal.model

class BaseRequest(
    val appId: String,
    val uniqueId: String,
    val osVersion: Int,
    val appVersion: String?
)
