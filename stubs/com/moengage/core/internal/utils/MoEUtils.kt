/*
 * Stand-in for the MoEngage core SDK, which no registry serves: string helper.
 */
package com.moengage.core.internal.utils

object MoEUtils {
    @JvmStatic
    fun isEmptyString(str: String?): Boolean = str.isNullOrBlank()
}
