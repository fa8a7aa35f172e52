/*
 * Stand-in for the MoEngage core SDK, which no registry serves: builds the base request from the
 * initialised MoEngage instance and this device.
 */
package com.moengage.core.internal.utils

import android.content.Context
import android.os.Build
import com.moengage.core.MoEngage
import com.moengage.core.internal.model.BaseRequest
import com.moengage.core.internal.storage.StorageProvider
import java.util.UUID

object RestUtils {
    @JvmStatic
    fun getBaseRequest(context: Context): BaseRequest {
        val sdkConfig = MoEngage.instance!!.sdkConfig
        val prefs = StorageProvider.getSharedPreference(context, sdkConfig).prefs
        val uniqueId = prefs.getString("unique_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("unique_id", it).apply() }
        val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return BaseRequest(sdkConfig.appId, uniqueId, Build.VERSION.SDK_INT, appVersion)
    }
}
