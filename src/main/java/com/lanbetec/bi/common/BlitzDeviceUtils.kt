/*
 * Values sent with every batch: read from the device through the context BlitzBiService keeps, or,
 * for what only the game knows, as the game set them through the service.
 */
package com.lanbetec.bi.common

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.lanbetec.bi.blitzbi.BlitzBiService
import java.util.TimeZone
import java.util.UUID

object BlitzDeviceUtils {
    private val context: Context
        get() = BlitzBiService.instance.context!!

    fun getSessionId(): String = UUID.randomUUID().toString()

    fun getPlatformCode(): String = "android"

    fun getAppVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun getTimeZone(): String = TimeZone.getDefault().id

    fun getOSId(): String = Build.VERSION.RELEASE

    @Suppress("DEPRECATION")
    fun getConnDetails(): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.typeName ?: "NONE"
    }

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getDeviceModel(): String = Build.MODEL

    fun getCarrierName(): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkOperatorName ?: ""
    }

    /** The device's ad setting: "NO" when the user limits ad tracking or Play services can't tell. */
    fun getAdTrackingEnabled(): String = yesNo(getAdInfo()?.isLimitAdTrackingEnabled == false)

    /** The app's own choice, the ad-tracking flag the game passed to start(). */
    fun getAppTrackingEnabled(): String = yesNo(BlitzBiService.instance.adTracking)

    fun getUserAgent(): String = System.getProperty("http.agent") ?: ""

    fun getBlitzCommonParams(): Map<String, String> = BlitzBiService.instance.commonParams

    fun getBlitzUserId(): String? = BlitzBiService.instance.userId

    fun getGAID(): String = getAdInfo()?.id ?: ""

    private fun getAdInfo(): AdvertisingIdClient.Info? {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: Exception) {
            null
        }
    }

    private fun yesNo(value: Boolean) = if (value) "YES" else "NO"
}
