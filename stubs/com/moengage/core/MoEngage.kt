/*
 * Stand-in for the MoEngage core SDK, which no registry serves: the builder the app configures,
 * and the one initialised instance, which keeps the application and its SdkConfig.
 */
package com.moengage.core

import android.app.Application
import com.moengage.core.config.LogConfig
import com.moengage.core.config.NotificationConfig

class MoEngage private constructor(val application: Application, val sdkConfig: SdkConfig) {

    class Builder(private val application: Application, appId: String) {
        private val sdkConfig = SdkConfig(appId)

        fun enableLogsForSignedBuild() = apply { sdkConfig.isLoggingEnabledForSignedBuild = true }

        fun configureLogs(logConfig: LogConfig) = apply { sdkConfig.logConfig = logConfig }

        fun configureNotificationMetaData(notificationConfig: NotificationConfig) =
            apply { sdkConfig.notificationConfig = notificationConfig }

        fun build() = MoEngage(application, sdkConfig)
    }

    companion object {
        /** The instance that the last initialise call set up; null before any. */
        @JvmStatic
        var instance: MoEngage? = null
            private set

        @JvmStatic
        fun initialise(moEngage: MoEngage) {
            instance = moEngage
        }
    }
}
