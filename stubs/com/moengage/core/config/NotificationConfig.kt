/*
 * Stand-in for the MoEngage core SDK, which no registry serves: the notification icons the app
 * passes (resource ids; 0 when the app found none).
 */
package com.moengage.core.config

class NotificationConfig(val smallIcon: Int, val largeIcon: Int)
