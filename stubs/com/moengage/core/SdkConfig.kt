/*
 * Stand-in for the MoEngage core SDK, which no registry serves: the configuration that
 * MoEngage.Builder collects and the initialised instance keeps.
 */
package com.moengage.core

import com.moengage.core.config.LogConfig
import com.moengage.core.config.NotificationConfig

class SdkConfig(val appId: String) {
    var logConfig = LogConfig(0, false)
    var notificationConfig = NotificationConfig(0, 0)
    var isLoggingEnabledForSignedBuild = false
}
