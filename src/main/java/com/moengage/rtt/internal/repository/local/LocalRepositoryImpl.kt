/*
 * Keeps the local state for device-triggered campaigns. Scalar timing values (last sync, last
 * show, global delay and the DND window) live in shared preferences from StorageProvider, and
 * campaign rows live in the DEVICE_TRIGGERS table through dbAdapter. MarshallingHelper converts
 * between TriggerCampaign and ContentValues or cursor rows. Every query closes its cursor in
 * finally, and a failing query is logged and turned into an empty set, an empty list, null or 0.
 * addOrUpdateCampaigns reads all stored rows first, so that refreshed campaigns keep their
 * existing row id and display state.
 */
package com.moengage.rtt.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.SdkConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.BaseRequest
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.storage.database.contract.RttDataContract
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.core.internal.utils.RestUtils
import com.moengage.core.model.FeatureStatus
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign
import org.json.JSONException

internal class LocalRepositoryImpl(private val context: Context, private val sdkConfig: SdkConfig) :
    LocalRepository {

    private val tag = "RTT_1.2.00_LocalRepositoryImpl"

    private val marshallingHelper = MarshallingHelper()
    /**
     * The adapter is fetched once, when the object is built, and shared by every table operation
     * below.
     */
    private val dbAdapter = StorageProvider.getDbAdapter(context)
    override fun storeLastSyncTime(time: Long) {
        StorageProvider.getSharedPreference(context, sdkConfig).putLong("dt_last_sync_time", time)
    }

    /**
     * Returns 0 if no value was ever stored or the key was removed by clearData. The same holds
     * for getLastShowTime and getGlobalDelay.
     */
    override fun getLastSyncTime(): Long {
        return StorageProvider.getSharedPreference(context, sdkConfig).getLong("dt_last_sync_time", 0)
    }

    override fun storeLastShowTime(time: Long) {
        StorageProvider.getSharedPreference(context, sdkConfig).putLong("dt_last_show_time", time)
    }

    override fun getLastShowTime(): Long {
        return StorageProvider.getSharedPreference(context, sdkConfig).getLong("dt_last_show_time", 0)
    }

    override fun storeGlobalDelay(time: Long) {
        StorageProvider.getSharedPreference(context, sdkConfig).putLong("dt_minimum_delay", time)
    }

    override fun getGlobalDelay(): Long {
        return StorageProvider.getSharedPreference(context, sdkConfig).getLong("dt_minimum_delay", 0)
    }

    override fun storeDndTime(dndTime: DndTime) {
        with(StorageProvider.getSharedPreference(context, sdkConfig)) {
            putLong("dt_dnd_start", dndTime.startTime)
            putLong("dt_dnd_end", dndTime.endTime)
        }
    }

    /**
     * Each bound falls back to -1 when it was never stored or was cleared, so an unset window
     * reads as DndTime(-1, -1).
     */
    override fun getDndTime(): DndTime {
        return DndTime(
            startTime = StorageProvider.getSharedPreference(context, sdkConfig)
                .getLong("dt_dnd_start", -1),
            endTime = StorageProvider.getSharedPreference(context, sdkConfig)
                .getLong("dt_dnd_end", -1)
        )
    }

    /**
     * Writes only last_show_time and show_count into the row whose _id matches campaign.id, and
     * leaves every other column alone.
     */
    override fun updateCampaignState(campaign: TriggerCampaign): Int {
        return dbAdapter.update("DEVICE_TRIGGERS", ContentValues().apply {
            put("last_show_time", campaign.state.lastShowTime)
            put("show_count", campaign.state.showCount)
        }, WhereClause("_id = ? ", arrayOf(campaign.id.toString())))
    }

    override fun clearData() {
        StorageProvider.getSharedPreference(context, sdkConfig).apply {
            removeKey("dt_last_sync_time")
            removeKey("dt_last_show_time")
            removeKey("dt_minimum_delay")
            removeKey("dt_dnd_end")
            removeKey("dt_dnd_start")
        }
        // No where clause is passed, so every row of DEVICE_TRIGGERS is targeted.
        dbAdapter.delete("DEVICE_TRIGGERS", null)
    }

    override fun getActiveCampaignIds(): Set<String> {
        var cursor: Cursor? = null
        // A LinkedHashSet keeps the cursor's row order and drops repeated ids.
        val campaignIdSet: MutableSet<String> = LinkedHashSet()
        try {
            val params = QueryParams(
                column = arrayOf("campaign_id"),
                whereClause = WhereClause(
                    "status = ?",
                    arrayOf("active")
                )
            )
            cursor = dbAdapter.query("DEVICE_TRIGGERS", params)
            if (cursor != null && cursor.count != 0) {
                while (cursor.moveToNext()) {
                    val campaignId = cursor.getString(0)
                    // Rows whose campaign_id is null or empty are skipped.
                    if (!MoEUtils.isEmptyString(campaignId)) {
                        campaignIdSet.add(campaignId)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("$tag getActiveCampaignIds() : ", e)
        } finally {
            cursor?.close()
        }
        return campaignIdSet
    }

    override fun deleteExpiredCampaigns(expiryTime: Long): Int {
        var noOfDeleted = 0
        try {
            // A row goes if it is older than the cutoff or already marked expired. For example,
            // with expiryTime 1000, a row with expiry_time 999 is deleted and one with 1000 is
            // kept unless its status is "expired". An exception leaves the count at 0.
            noOfDeleted = dbAdapter.delete(
                "DEVICE_TRIGGERS",
                WhereClause(
                    "expiry_time < ? OR status = ?",
                    arrayOf(expiryTime.toString(), "expired")
                )
            )
            Logger.v(" $tag removeExpiredCampaigns(): Number of device triggers records deleted: $noOfDeleted")
        } catch (e: Exception) {
            Logger.e("$tag removeExpiredCampaigns() : ", e)
        }
        return noOfDeleted
    }

    override fun getTriggerEvents(): Set<String> {
        var cursor: Cursor? = null
        val eventNames = HashSet<String>()
        try {
            val params = QueryParams(
                column = arrayOf("event_name"),
                whereClause = WhereClause(
                    "status = ?",
                    arrayOf("active")
                )
            )
            cursor = dbAdapter.query("DEVICE_TRIGGERS", params)
            // moveToFirst returning false means no active rows, so an empty set is returned. The
            // HashSet collapses events shared by several campaigns.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    eventNames.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Logger.e("$tag getTriggerEvents() : ", e)
        } finally {
            cursor?.close()
        }
        return eventNames
    }

    override fun addOrUpdateCampaigns(campaigns: List<TriggerCampaign>) {
        try {
            val existingCampaigns = getStoredCampaigns()
            // With nothing stored yet, there is nothing to merge, so all campaigns are inserted in
            // one bulk call.
            if (existingCampaigns.isEmpty()) {
                val contentValueList = campaigns.map {
                    marshallingHelper.getContentValues(it)
                }
                dbAdapter.bulkInsert(
                    "DEVICE_TRIGGERS",
                    contentValueList
                )
            } else {
                campaigns.forEach {
                    // singleOrNull gives null both when no stored campaign matches and when more
                    // than one does, and either case goes to addCampaign.
                    val existingCampaign = existingCampaigns.singleOrNull { storedCampaign ->
                        storedCampaign.campaignId == it.campaignId
                    }
                    if (existingCampaign != null) {
                        // The merge must run first. It copies the stored row id onto the incoming
                        // campaign, and the single-argument update finds its row by that id.
                        updateCampaign(it, existingCampaign)
                        updateCampaign(it)
                    } else {
                        addCampaign(it)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception ends the loop and is only logged, so campaigns later in the list are
            // not processed.
            Logger.e("$tag addOrUpdateCampaigns() : ", e)
        }
    }

    /**
     * Carries stored row identity and display state (such as show count) onto a freshly received
     * campaign, so a refresh does not reset them. An incoming expiry of -1 means none was sent,
     * and the stored one is kept. For example, incoming -1 with stored 5000 gives 5000.
     */
    private fun updateCampaign(
        campaign: TriggerCampaign,
        existingCampaign: TriggerCampaign
    ) {
        campaign.id = existingCampaign.id
        campaign.state = existingCampaign.state
        if (campaign.expiry == -1L) {
            campaign.expiry = existingCampaign.expiry
        }
    }

    /**
     * Adds campaign to DB
     */
    fun addCampaign(triggerCampaign: TriggerCampaign): Long {
        val contentValues = marshallingHelper.getContentValues(triggerCampaign)
        return dbAdapter.insert(
            "DEVICE_TRIGGERS",
            contentValues
        )
    }

    /**
     * Update campaign to DB
     */
    fun updateCampaign(triggerCampaign: TriggerCampaign): Int {
        val contentValues = marshallingHelper.getContentValues(triggerCampaign)
        return dbAdapter.update(
            "DEVICE_TRIGGERS",
            contentValues,
            WhereClause("_id = ? ", arrayOf(triggerCampaign.id.toString()))
        )
    }

    @Throws(JSONException::class)
    override fun getBaseRequest(): BaseRequest {
        return RestUtils.getBaseRequest(context)
    }

    fun getStoredCampaigns(): List<TriggerCampaign> {
        var cursor: Cursor? = null
        return try {
            val projection = RttDataContract.RttEntity.PROJECTION
            val params = QueryParams(
                column = projection,
                whereClause = null
            )
            // All rows are read whatever their status, because the merge in addOrUpdateCampaigns
            // needs every stored campaign.
            cursor = dbAdapter.query("DEVICE_TRIGGERS", params)
            // The list is built inside try, before finally closes the cursor. An empty result
            // returns an empty list without touching the marshaller.
            if (cursor != null && cursor.moveToFirst())
                marshallingHelper.campaignsFromCursor(cursor) else listOf()
        } catch (e: Exception) {
            Logger.e("$tag getStoredCampaigns() : ", e)
            listOf()
        } finally {
            cursor?.close()
        }
    }

    override fun getCampaignsForEvent(eventName: String): List<TriggerCampaign> {
        var cursor: Cursor? = null
        return try {
            val projection = RttDataContract.RttEntity.PROJECTION
            val whereClause = WhereClause(
                whereClause = "event_name = ? AND status = ?",
                whereArgs = arrayOf(eventName, "active")
            )
            val sortOrder = RttDataContract.RttEntity.DEFAULT_SORT_ORDER

            val params = QueryParams(
                column = projection,
                whereClause = whereClause,
                orderBy = sortOrder
            )

            cursor = dbAdapter.query("DEVICE_TRIGGERS", params)
            // Unlike getStoredCampaigns, the cursor goes to the marshaller without a moveToFirst
            // call. A null cursor gives an empty list.
            cursor?.let {
                marshallingHelper.campaignsFromCursor(it)
            } ?: emptyList()
        } catch (e: Exception) {
            Logger.e("$tag getCampaignsForEvent() : ", e)
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    override fun isPushNotificationOptedOut(): Boolean {
        return StorageProvider.getRepository(context, sdkConfig).devicePreferences.isPushOptedOut
    }

    override fun getCampaignById(campaignId: String): TriggerCampaign? {
        var cursor: Cursor? = null
        return try {
            val projection = RttDataContract.RttEntity.PROJECTION
            val whereClause = WhereClause(
                whereClause = "campaign_id = ? AND status = ?",
                whereArgs = arrayOf(campaignId, "active")
            )
            val sortOrder = RttDataContract.RttEntity.DEFAULT_SORT_ORDER

            val params = QueryParams(
                column = projection,
                whereClause = whereClause,
                orderBy = sortOrder
            )

            cursor = dbAdapter.query("DEVICE_TRIGGERS", params)
            // Only the first active match in the default sort order is returned. No match or any
            // error gives null.
            if (cursor != null && cursor.moveToFirst())
                marshallingHelper.campaignFromCursor(cursor) else null
        } catch (e: Exception) {
            Logger.e("$tag getCampaignById() : ", e)
            null
        } finally {
            cursor?.close()
        }
    }

    override fun getFeatureStatus(): FeatureStatus {
        return StorageProvider.getRepository(context, sdkConfig).getFeatureStatus()
    }
}
