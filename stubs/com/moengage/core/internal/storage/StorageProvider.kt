/*
 * Stand-in for the MoEngage core SDK, which no registry serves: hands out the SDK's database
 * adapter and, per app id, its shared preferences and the values kept there.
 */
package com.moengage.core.internal.storage

import android.content.Context
import android.content.SharedPreferences
import com.moengage.core.SdkConfig
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.model.FeatureStatus

object StorageProvider {
    private var dbAdapter: DbAdapter? = null

    /** One adapter (and SQLite helper) per application's database. */
    @JvmStatic
    @Synchronized
    fun getDbAdapter(context: Context): DbAdapter {
        val app = context.applicationContext
        return dbAdapter?.takeIf { it.context === app } ?: DbAdapter(app).also { dbAdapter = it }
    }

    @JvmStatic
    fun getSharedPreference(context: Context, sdkConfig: SdkConfig) = SharedPrefHelper(
        context.getSharedPreferences("moengage_${sdkConfig.appId}", Context.MODE_PRIVATE)
    )

    @JvmStatic
    fun getRepository(context: Context, sdkConfig: SdkConfig) =
        CoreRepository(getSharedPreference(context, sdkConfig).prefs)
}

class SharedPrefHelper(val prefs: SharedPreferences) {
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getLong(key: String, defaultValue: Long) = prefs.getLong(key, defaultValue)

    fun removeKey(key: String) = prefs.edit().remove(key).apply()
}

class CoreRepository(private val prefs: SharedPreferences) {
    val devicePreferences get() = DevicePreferences(prefs.getBoolean("push_opted_out", false))

    fun getFeatureStatus() = FeatureStatus(prefs.getBoolean("feature_enabled", true))
}

class DevicePreferences(val isPushOptedOut: Boolean)
