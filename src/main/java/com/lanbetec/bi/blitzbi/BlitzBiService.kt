/*
 * The SDK's entry point for the game's scripts: start() sets up the event send handler; events,
 * lifecycle calls and the values only the game knows (params, user id, common params) come
 * through here.
 */
package com.lanbetec.bi.blitzbi

import android.content.Context
import com.lanbetec.bi.blitzbi.data.BlitzBiEventDataHandler
import com.lanbetec.bi.blitzbi.interfaces.IBlitzBiLifeCycleCallBacks
import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.networking.BlitzServerHandler

class BlitzBiService private constructor() : IBlitzBiLifeCycleCallBacks {
    /** The application context given to start(); device values and the database come from it. */
    @Volatile
    var context: Context? = null
        private set
    @Volatile
    var adTracking = false
        private set
    @Volatile
    var params: Map<String, String> = emptyMap()
    @Volatile
    var userId: String? = null
    @Volatile
    var commonParams: Map<String, String> = emptyMap()
    private var mHandler: BlitzBiEventSendHandler? = null

    /** Each call replaces the handler, which begins a new session. */
    fun start(context: Context, appId: String, deviceId: String, baseUrl: String, batchSize: Int, adTracking: Boolean) {
        val appContext = context.applicationContext
        this.context = appContext
        this.adTracking = adTracking
        val dataHandler = BlitzBiEventDataHandler(BlitzServerHandler(BaseUrls(baseUrl)))
        val handler = BlitzBiEventSendHandler(batchSize, baseUrl, dataHandler, adTracking, appContext)
        handler.setBlitzDeviceId(appId, deviceId)
        mHandler = handler
    }

    fun sendEvent(event: Map<String, Any>) {
        mHandler?.sendEvent(event)
    }

    fun sendEvents(events: List<Map<String, Any>>) {
        mHandler?.sendEvents(events)
    }

    override fun onPause() {
        mHandler?.onPause()
    }

    override fun onResume() {
        mHandler?.onResume()
    }

    override fun onDestroy() {
        mHandler?.onDestroy()
    }

    override fun onAppCrash() {
        mHandler?.onAppCrash()
    }

    fun getParamForKey(key: String, default: String): String = params[key] ?: default

    fun getCurrentTimeInternal(): Long = System.currentTimeMillis()

    companion object {
        @JvmStatic
        val instance = BlitzBiService()
    }
}
