/*
 * Maps a TriggerCampaign onto DEVICE_TRIGGERS columns and back, using the same column names in
 * both directions. A campaign written through getContentValues therefore reads back through
 * campaignFromCursor together with its row id.
 */
package com.moengage.rtt.internal.repository.local

import android.content.ContentValues
import android.database.Cursor
import com.moengage.rtt.internal.model.CampaignState
import com.moengage.rtt.internal.model.TriggerCampaign

/** Converts between TriggerCampaign and DEVICE_TRIGGERS rows. */
internal class MarshallingHelper {

    /**
     * The nested CampaignState is flattened into last_show_time and show_count, so one row holds
     * the whole campaign.
     */
    fun getContentValues(campaign: TriggerCampaign): ContentValues = ContentValues().apply {
        // No row id yet: leave _id out so the insert generates one.
        if (campaign.id != -1L) put("_id", campaign.id)
        put("campaign_id", campaign.campaignId)
        put("event_name", campaign.eventName)
        put("status", campaign.status)
        put("expiry_time", campaign.expiry)
        put("last_show_time", campaign.state.lastShowTime)
        put("show_count", campaign.state.showCount)
    }

    /** Every row of the cursor, whether or not it was already moved to the first one. */
    fun campaignsFromCursor(cursor: Cursor): List<TriggerCampaign> {
        val campaigns = ArrayList<TriggerCampaign>()
        // moveToFirst rewinds a cursor that was already advanced, and it returns false on an empty
        // result, which gives an empty list.
        if (!cursor.moveToFirst()) return campaigns
        do {
            campaigns.add(campaignFromCursor(cursor))
        } while (cursor.moveToNext())
        return campaigns
    }

    /**
     * Reads the row the cursor is on now. getColumnIndexOrThrow throws IllegalArgumentException
     * when a column is missing from the query's projection.
     */
    fun campaignFromCursor(cursor: Cursor): TriggerCampaign = TriggerCampaign(
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
        campaignId = cursor.getString(cursor.getColumnIndexOrThrow("campaign_id")),
        eventName = cursor.getString(cursor.getColumnIndexOrThrow("event_name")),
        status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
        expiry = cursor.getLong(cursor.getColumnIndexOrThrow("expiry_time")),
        state = CampaignState(
            cursor.getLong(cursor.getColumnIndexOrThrow("last_show_time")),
            cursor.getLong(cursor.getColumnIndexOrThrow("show_count"))
        )
    )
}
