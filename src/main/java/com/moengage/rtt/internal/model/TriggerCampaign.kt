package com.moengage.rtt.internal.model

/** A device-triggered campaign; id is its DEVICE_TRIGGERS row id, -1 before it is stored. */
class TriggerCampaign(
    var id: Long = -1,
    val campaignId: String,
    val eventName: String,
    val status: String,
    var expiry: Long,
    var state: CampaignState
)
