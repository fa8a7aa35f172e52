/*
 * Stand-in for the MoEngage core SDK, which no registry serves: the log settings the app passes.
 */
package com.moengage.core.config

class LogConfig(val level: Int, val isEnabledForReleaseBuild: Boolean)
