/*
 * Exercises LocalRepositoryImpl on a Robolectric application whose MoEngage instance is already
 * initialised, writing stored timing values and campaigns, reading them back and clearing them.
 * The campaign test runs as one sequence: insert, mark one campaign shown, merge a second batch
 * over it, then expire rows. Each assertion depends on the state the steps before it left.
 */
package com.moengage.rtt.internal.repository.local

import com.moengage.core.MoEngage
import com.moengage.rtt.internal.model.CampaignState
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryImplTest {
    private lateinit var repo: LocalRepositoryImpl

    @Before
    fun setUp() {
        // The app's start-up (JoyrideCustomApplication.onCreate) initialised MoEngage.
        repo = LocalRepositoryImpl(RuntimeEnvironment.getApplication(), MoEngage.instance!!.sdkConfig)
    }

    /**
     * Builds a campaign with a zero state that is active and expires at 5000 unless the caller
     * says otherwise.
     */
    private fun campaign(id: String, event: String, status: String = "active", expiry: Long = 5000) =
        TriggerCampaign(campaignId = id, eventName = event, status = status, expiry = expiry, state = CampaignState(0, 0))

    @Test
    fun timingValuesReadBackAndClearDataRemovesWhatItNames() {
        // A fresh store reads 0 for the times and DndTime(-1, -1) for the DND value.
        assertEquals(0L, repo.getLastSyncTime())
        assertEquals(DndTime(-1, -1), repo.getDndTime())
        repo.storeLastSyncTime(11)
        repo.storeLastShowTime(22)
        repo.storeGlobalDelay(33)
        repo.storeDndTime(DndTime(100, 200))
        repo.addOrUpdateCampaigns(listOf(campaign("c1", "e1")))
        assertEquals(listOf(11L, 22L, 33L), listOf(repo.getLastSyncTime(), repo.getLastShowTime(), repo.getGlobalDelay()))
        assertEquals(DndTime(100, 200), repo.getDndTime())

        repo.clearData()
        assertEquals(listOf(0L, 0L, 0L), listOf(repo.getLastSyncTime(), repo.getLastShowTime(), repo.getGlobalDelay()))
        assertEquals(DndTime(-1, -1), repo.getDndTime())
        assertTrue(repo.getStoredCampaigns().isEmpty())
    }

    @Test
    fun campaignsAreMergedQueriedAndExpired() {
        repo.addOrUpdateCampaigns(listOf(campaign("c1", "e1"), campaign("c2", "e2", status = "paused")))
        val shown = repo.getCampaignById("c1")!!
        shown.state = CampaignState(77, 3)
        assertEquals(1, repo.updateCampaignState(shown))

        repo.addOrUpdateCampaigns(listOf(
            campaign("c1", "e3", expiry = -1), campaign("c3", "e1", expiry = 999),
            campaign("c4", "e1", expiry = 1000), campaign("c5", "e4", status = "expired")
        ))
        val c1 = repo.getStoredCampaigns().single { it.campaignId == "c1" }
        // Merging c1 keeps its row id and its shown state of 77 and 3, and it also keeps the
        // stored expiry of 5000 despite the -1 in the update, yet it takes the new event name e3.
        assertEquals(listOf(shown.id, 5000L, 77L, 3L), listOf(c1.id, c1.expiry, c1.state.lastShowTime, c1.state.showCount))
        assertEquals("e3", c1.eventName)
        // Only active campaigns count: c2 is paused and c5 expired, so their events e2 and e4 are
        // also left out of the trigger events.
        assertEquals(setOf("c1", "c3", "c4"), repo.getActiveCampaignIds())
        assertEquals(setOf("e3", "e1"), repo.getTriggerEvents())
        assertEquals(listOf("c3", "c4"), repo.getCampaignsForEvent("e1").map { it.campaignId })
        // c2 is stored but paused, so lookup by id yields null.
        assertNull(repo.getCampaignById("c2"))

        // With 1000, c3 (expiry 999) and c5 (status expired) are removed, while c4, expiring at
        // exactly 1000, stays along with c1 and the paused c2.
        assertEquals(2, repo.deleteExpiredCampaigns(1000))
        assertEquals(listOf("c1", "c2", "c4"), repo.getStoredCampaigns().map { it.campaignId })
    }

    @Test
    fun coreValuesAreReadThroughTheInitialisedInstance() {
        assertFalse(repo.isPushNotificationOptedOut())
        assertTrue(repo.getFeatureStatus().isEnabled)
        assertEquals("YOUR_MOENGAGE_APP_ID", repo.getBaseRequest().appId)
    }
}
