package com.moengage.rtt.internal.model

/** How often and when a campaign was last shown. */
class CampaignState(val lastShowTime: Long, val showCount: Long)
