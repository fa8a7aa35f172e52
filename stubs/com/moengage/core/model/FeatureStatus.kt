/*
 * Stand-in for the MoEngage core SDK, which no registry serves: whether the SDK is enabled.
 */
package com.moengage.core.model

class FeatureStatus(val isEnabled: Boolean)
