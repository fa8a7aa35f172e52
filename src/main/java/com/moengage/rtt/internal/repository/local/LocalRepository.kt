/*
 * Declares the local store behind device-triggered campaigns: timestamps for the last sync, the
 * last show and the global delay, the do-not-disturb window, and campaign rows read and written as
 * TriggerCampaign. A campaign stored through addOrUpdateCampaigns can be read back by its campaign
 * id.
 */
package com.moengage.rtt.internal.repository.local

import com.moengage.core.internal.model.BaseRequest
import com.moengage.core.model.FeatureStatus
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign

/** Local state of the device-triggered campaigns; LocalRepositoryImpl keeps it. */
internal interface LocalRepository {
    fun storeLastSyncTime(time: Long)
    fun getLastSyncTime(): Long
    fun storeLastShowTime(time: Long)
    fun getLastShowTime(): Long
    fun storeGlobalDelay(time: Long)
    fun getGlobalDelay(): Long
    fun storeDndTime(dndTime: DndTime)
    fun getDndTime(): DndTime
    fun updateCampaignState(campaign: TriggerCampaign): Int
    fun clearData()
    fun getActiveCampaignIds(): Set<String>
    fun deleteExpiredCampaigns(expiryTime: Long): Int
    fun getTriggerEvents(): Set<String>
    /**
     * Campaigns whose id is -1 have no row yet, and MarshallingHelper leaves _id out for them so
     * that the insert creates one.
     */
    fun addOrUpdateCampaigns(campaigns: List<TriggerCampaign>)
    fun getBaseRequest(): BaseRequest
    fun getCampaignsForEvent(eventName: String): List<TriggerCampaign>
    fun isPushNotificationOptedOut(): Boolean
    fun getCampaignById(campaignId: String): TriggerCampaign?
    fun getFeatureStatus(): FeatureStatus
}
