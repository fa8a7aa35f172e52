/*
 * Collects analytics events, stores each through a DB helper, and uploads them in batches as JSON
 * to a configured base URL. Events enter through sendEvent or sendEvents, which post messages to a
 * serial HandlerThread. That thread stamps each event, stores it, and adds it to a pending list.
 * Flush requests travel through the same serial queue and are then handed to a network thread,
 * which sends one batch at a time and blocks until the success or failure callback wakes it.
 * Lifecycle callbacks keep session timestamps and counters in SharedPreferences to produce session
 * and lifetime metric events, and a repeating 15-second timer flushes while events wait.
 */
package com.lanbetec.bi.blitzbi

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.text.TextUtils
import com.lanbetec.bi.blitzbi.data.BlitzBiEventDataHandler
import com.lanbetec.bi.blitzbi.interfaces.IBlitzBiLifeCycleCallBacks
import com.lanbetec.bi.common.BlitzDeviceUtils
import com.lanbetec.bi.common.BlitzUtility
import com.lanbetec.bi.common.getBoolValue
import com.lanbetec.bi.db.entity.BlitzBiEventEntity
import com.lanbetec.bi.db.helper.BlitzBiEventDbHelper
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import java.util.Calendar
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Acts both as the response listener, whose callbacks wake the sending thread, and as the
 * lifecycle callback target. The constructor starts four background HandlerThreads and posts an
 * initial onResume, so creating an instance also begins a session.
 */
class BlitzBiEventSendHandler(batchSize: Int, baseUrl: String, eventDataHandler: BlitzBiEventDataHandler, adTracking: Boolean, context: Context) : IBlitzResponseListener<Any>, IBlitzBiLifeCycleCallBacks {
    private var mBlitzAppId: String? = null
    private var mBlitzDeviceId: String? = null
    /**
     * Written by failure on the callback thread and read by the network thread after it wakes;
     * Volatile makes that write visible across the two threads.
     */
    @Volatile
    private var mDidFail = false

    /**
     * Lets onPause ignore a second pause that arrives within 1000 ms of the last one it handled,
     * so session length is not counted twice.
     */
    private var mOnPauseTimeStamp = 0L
    /**
     * Guards the pending lists, which the serial, network, timer and crash threads all read or
     * change.
     */
    private val mPendingEventsLock = Any()
    /**
     * Monitor for wait/notify: the network thread waits on it after each request, and success or
     * failure notifies it.
     */
    private val mNetworkHandlerLock = Object()

    /**
     * Events stored during this run that are not yet confirmed as sent; an entry is removed only
     * after its batch succeeds.
     */
    private var mPendingEvents: MutableList<BlitzBiEventEntity> = mutableListOf()
    /**
     * Events already in the DB at construction, loaded on the serial thread before it stores any
     * new event; they are merged into the next flush and cleared after it.
     */
    private var mOldPendingEvents: MutableList<BlitzBiEventEntity> = mutableListOf()
    /**
     * Maximum batch size, and also the pending count that triggers a flush; the constructor
     * replaces it with batchSize.
     */
    private var mMaxPendingCount = 20
    /**
     * Interval in seconds for both the repeating flush timer and the time-based flush deadline.
     */
    private val mForceSendAfterSeconds = 15

    private val mBlitzLogger: BlitzLogger by lazy {
        BlitzUtility.getLogger()
    }
    private val mBiEventDataHandler: BlitzBiEventDataHandler
    private val mBiConfig: BlitzBiConfig

    /**
     * Renewed only when onResume finds that the pause exceeded the session timeout; it is compared
     * with the id stored in prefs to tell a new session from a resume.
     */
    private var mBlitzSessionId: String = BlitzDeviceUtils.getSessionId()
    private var mSessionStartTimeStamp = 0L
    private var mSessionPauseTimeStamp = 0L
    private val mAdTracking: Boolean
    private val mSerialQueue: Handler
    private val mNetworkQueue: Handler
    private var mIsAppIdValidated = false
    /**
     * Epoch millis after which shouldFlushEvents returns true even when few events are pending;
     * each flush pushes it forward.
     */
    private var mNextFlushTime = 0L
    private val mBiEventFireTimer: Handler

    private val mFunctionalQueue: Handler
    val mBiEventsDBHelper: BlitzBiEventDbHelper

    private val mContext: Context
    private lateinit var mPrefs: SharedPreferences

    /**
     * Order matters here: mPrefs must be set before fireInitialOldUserLifeTimeMetrics and
     * resetCurrentCumulativeSessionLength read it, and both run on the constructing thread.
     * onResume is only posted, so the session start runs later on the functional thread.
     */
    init {
        setBatchSize(batchSize)
        mBiEventDataHandler = eventDataHandler
        mBiConfig = BlitzBiConfig(baseUrl)
        mSessionStartTimeStamp = 0L
        mSessionPauseTimeStamp = 0L
        mAdTracking = adTracking
        mSerialQueue = getHandlerAfterRestartWorkerThread("com.lanbetec.bi.serial.handler")
        mNetworkQueue = getHandlerAfterRestartWorkerThread("com.lanbetec.bi.network.handler")
        mIsAppIdValidated = false
        mPendingEvents = mutableListOf<BlitzBiEventEntity>()
        // The first deadline is now plus 15 s; for example, construction at 1,000,000 ms gives
        // 1,015,000 ms.
        mNextFlushTime = System.currentTimeMillis() + mForceSendAfterSeconds * 1000
        mBiEventFireTimer = Handler(getDefaultBackgroundLooper("com.lanbetec.bi.event.fire.handler"))
        mFunctionalQueue = Handler(getDefaultBackgroundLooper("com.lanbetec.bi.functional.handler"))
        mBiEventsDBHelper = BlitzBiEventDbHelper()
        mContext = context
        // Posted to the serial queue ahead of every event and flush, so the load sees only events
        // from earlier runs and ends before any flush reads or clears mOldPendingEvents.
        setOldEventsWithOldSessionInfoUpdated()
        mPrefs = mContext.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE)

        fireInitialOldUserLifeTimeMetrics()
        // Clears the per-session running total at start-up, after its previous value has been
        // reported as lifetime metrics just above.
        resetCurrentCumulativeSessionLength()
        onResume()
    }

    /**
     * Runs on the functional thread, the same thread as onResume, so pause and resume steps never
     * interleave. The pause stamp is taken first because getLastSessionLength uses it: a start at
     * 100,000 ms and a pause at 160,000 ms add 60 s to both totals.
     */
    override fun onPause() {
        mFunctionalQueue.post({
            if (System.currentTimeMillis() - mOnPauseTimeStamp > 1000) {
                mOnPauseTimeStamp = System.currentTimeMillis()
                mBlitzLogger.d("[BlitzBi]","onPause")
                mSessionPauseTimeStamp = getCurrentEpochTime()
                saveCumulativeCurrentSessionLength()
                saveCumulativeSessionLength()
                fireSessionLengthEvent()
                fireSessionPauseEvent()
                // The flush message goes onto the serial queue after the two event messages, so
                // both events are already stored and pending when the flush reaches the network
                // thread.
                flush()
            }
        })
    }

    /**
     * Lifetime total in seconds across all sessions; the last resume-to-pause span is added to the
     * stored value and committed synchronously.
     */
    private fun saveCumulativeSessionLength() {
        val lastCumulativeSessionLength = mPrefs.getLong("cumulativeSessionLength", 0)
        val newCumulativeSessionLength = lastCumulativeSessionLength + getLastSessionLength()
        mPrefs.edit().putLong("cumulativeSessionLength", newCumulativeSessionLength).commit()
    }

    /**
     * The current-session total grows only while the stored session id matches the live one, which
     * getSessionNumber records at session start; otherwise it is left unchanged.
     */
    private fun saveCumulativeCurrentSessionLength() {
        val savedSessionId = mPrefs.getString("blitzSessionId", "")
        if(savedSessionId == mBlitzSessionId) {
            mBlitzLogger.d("[BlitzBi]","saveCumulativeCurrentSessionLength")
            val cumulativeCurrentSessionLength = getCurrentCumulativeSessionLength() + getLastSessionLength()
            mPrefs.edit().putLong("currentTotalSessionLength", cumulativeCurrentSessionLength).commit()
        }
    }

    /**
     * Runs on the caller's thread, not the functional queue. The crash event is written from its
     * own new executor thread, while the other events and the flush go through the serial queue,
     * so the crash event may or may not be in the copy this flush takes.
     */
    override fun onAppCrash() {
        mBlitzLogger.d("[BlitzBi]","OnAppCrash")
        fireAppCrashEvent()
        fireLastUserLifeTimeMetricsData()
        fireSessionLengthEvent()
        fireSessionPauseEvent()
        flush()
    }

    /**
     * A resume starts a new session only when an earlier pause exists and the gap exceeds the
     * timeout. With the default of 240 s, a pause at 1,000,000 ms and a resume at 1,300,000 ms
     * give 300 s, so the id is renewed, the old session's metrics are sent and the current total
     * is reset. toLong throws if the param is not numeric.
     */
    override fun onResume() {
        mFunctionalQueue.post({
            mBlitzLogger.d("[BlitzBi]","onResume")
            mSessionStartTimeStamp = getCurrentEpochTime()
            val sessionTimeoutValue: String = BlitzBiService.instance.getParamForKey("sessionTimeoutInSeconds", "240")
            mBlitzLogger.d("[BlitzBi]","sessionTimeoutInSeconds = $sessionTimeoutValue")
            val sessionTimeoutInSecs = sessionTimeoutValue.toLong()
            if(mSessionPauseTimeStamp != 0L
                    && (mSessionStartTimeStamp - mSessionPauseTimeStamp) / 1000 > sessionTimeoutInSecs) {
                mBlitzLogger.d("[BlitzBi]","sessionTimedOut")
                onSessionTimedOut()
                fireLastUserLifeTimeMetricsData()
                resetCurrentCumulativeSessionLength()
            }
            // Must run before fireSessionStartEvent, because getSessionNumber stores the live
            // session id; after that the ids match and the cumulative count would not increase.
            setCumulativeSessionNumber()
            fireSessionStartEvent()
            // Removing any queued tick before posting a new one keeps a single repeating timer
            // chain.
            invalidateTimer()
            startRepeatedTimerToAttemptFlush()
            mBlitzLogger.d("[BlitzBi]","onresume triggered")
        })
    }

    /**
     * Zeroes the running total for the current session; called at construction and when a session
     * times out.
     */
    private fun resetCurrentCumulativeSessionLength() {
        mPrefs.edit().putLong("currentTotalSessionLength", 0).commit()
    }

    /**
     * Only if at least one session was ever counted are the totals from the previous run reported,
     * once, at start-up.
     */
    private fun fireInitialOldUserLifeTimeMetrics() {
        if(getCumulativeSessionNumber() > 0 ) {
            mBlitzLogger.d("[BlitzBi]","fireInitialOldUserLifeTimeMetrics ")
            fireLastUserLifeTimeMetricsData()
        }
    }

    /**
     * Unlike onPause, this runs on the caller's thread and saves no totals; it only stamps the
     * pause time and queues the length and pause events ahead of a flush.
     */
    override fun onDestroy() {
        mBlitzLogger.d("[BlitzBi]","onDestroy")
        mSessionPauseTimeStamp = getCurrentEpochTime()
        fireSessionLengthEvent()
        fireSessionPauseEvent()
        flush()
    }

    private fun getCurrentEpochTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * int_field0 is the all-time session count, int_field1 the seconds accumulated in the current
     * session, and int_field2 the lifetime seconds, all read from prefs at the moment of the call.
     */
    private fun fireLastUserLifeTimeMetricsData() {
        mBlitzLogger.d("[BlitzBi]", "fireLastUserLifeTimeMetricsData")
        val eventDict: MutableMap<String, Any> = HashMap()
        eventDict["eventName"] = "user_lifetime_metrics"
        eventDict["str_field0"] = "update"
        eventDict["str_field1"] = "session_end"
        eventDict["int_field0"] = getCumulativeSessionNumber()
        eventDict["int_field1"] = getCurrentCumulativeSessionLength()
        eventDict["int_field2"] = getCumulativeSessionLengthInSecs()
        sendEvent(eventDict)
    }

    private fun getCurrentCumulativeSessionLength(): Long {
        return mPrefs.getLong("currentTotalSessionLength", 0)
    }

    private fun fireSessionLengthEvent() {
        val eventDict: MutableMap<String, Any> = HashMap()
        eventDict["eventName"] = "blitz_session_length"
        // Whole seconds since the last resume, as a string; a start at 100,000 ms and a current
        // time of 145,500 ms give "45" through integer division.
        eventDict["session_length"] = "" + (getCurrentEpochTime() - mSessionStartTimeStamp) / 1000
        sendEvent(eventDict)
    }

    private fun fireSessionStartEvent() {
        val eventDict: MutableMap<String, Any> = HashMap()
        eventDict["eventName"] = "blitz_session_start"
        eventDict["int_field0"] = getSessionNumber()
        sendEvent(eventDict)
    }

    /**
     * Daily session counter. A new session id increments the stored count; then, if the last
     * recorded session fell on another calendar day, the count is set to 1. For example, a count
     * of 3 from yesterday with a new id today goes to 4 and then to 1, while a resume within the
     * timeout on the same day keeps 3. On a first run the missing timestamp reads as the epoch
     * date, which never matches today, so the count starts at 1.
     */
    private fun getSessionNumber (): Int {
        val savedSessionId = mPrefs.getString("blitzSessionId", "")
        if(savedSessionId != mBlitzSessionId) {
            incrementSessionNumber()
        }
        if(!isSameDaySession()) {
            resetSessionNumber()
        }
        mPrefs.edit().putLong("lastSessionTimestamp", System.currentTimeMillis()).commit()
        mPrefs.edit().putString("blitzSessionId", mBlitzSessionId).commit()
        return mPrefs.getInt("sessionNumber", 0)
    }

    /**
     * Compares day, month and year in the default time zone, so the same day number in another
     * month or year does not match.
     */
    private fun isSameDaySession(): Boolean {
        val currentCalendar = Calendar.getInstance()
        val sessionCalendar = Calendar.getInstance()
        sessionCalendar.timeInMillis = mPrefs.getLong("lastSessionTimestamp", 0)
        return ( currentCalendar.get(Calendar.DAY_OF_MONTH) == sessionCalendar.get(Calendar.DAY_OF_MONTH) &&
                currentCalendar.get(Calendar.MONTH) == sessionCalendar.get(Calendar.MONTH) &&
                currentCalendar.get(Calendar.YEAR) == sessionCalendar.get(Calendar.YEAR))
    }

    private fun resetSessionNumber() {
        // Set to 1, not 0, because the reset happens while a session is being counted.
        mPrefs.edit().putInt("sessionNumber", 1).commit()
    }

    private fun incrementSessionNumber() {
        var sessionCounter = mPrefs.getInt("sessionNumber", 0)
        mPrefs.edit().putInt("sessionNumber", ++sessionCounter).commit()
    }

    private fun fireSessionPauseEvent() {
        val eventDict: MutableMap<String, Any> = HashMap()
        eventDict["eventName"] = "blitz_session_pause"
        sendEvent(eventDict)
    }

    private fun fireAppCrashEvent() {
        // Each call creates a new single-thread executor. The event skips the serial queue, so it
        // is written without waiting behind queued messages; an exception is logged and the event
        // is dropped.
        Executors.newSingleThreadExecutor().execute {
            try {
                val eventDict: MutableMap<String, Any> = HashMap()
                eventDict["eventName"] = "blitz_app_crash"
                addClientEventTime(eventDict)
                val event = mBiEventsDBHelper.insertEvent(eventDict)
                synchronized(mPendingEventsLock) {
                    mPendingEvents.add(event)
                    mBlitzLogger.d("[BlitzBi]","added crash event in pending events")
                }
            } catch (e: Exception) {
                mBlitzLogger.e("[BlitzBi]","Error in firing app crash event")
            }
        }
    }

    private fun startRepeatedTimerToAttemptFlush() {
        // The first tick runs right away, and each later one 15 s after the previous one.
        mBiEventFireTimer.post(mTimerTicked)
    }

    /**
     * A flush is requested whenever either list holds events, regardless of the size or time
     * thresholds, because flush is forced. The finally block reschedules even if flush throws, so
     * only invalidateTimer ends the chain.
     */
    private val mTimerTicked = object : Runnable {
        override fun run() {
            try {
                mBlitzLogger.d("[BlitzBi]","Repeated code to attempt background flush called on background thread")
                val numEvents: Int
                synchronized(mPendingEventsLock) {
                    numEvents = mPendingEvents.size + mOldPendingEvents.size
                }
                mBlitzLogger.d("[BlitzBi]","PendingEvent size when FlushTimerTicked: $numEvents")
                if (numEvents > 0) {
                    flush()
                }
            } finally {
                mBiEventFireTimer.postDelayed(this, (mForceSendAfterSeconds * 1000).toLong())
            }
        }
    }

    private fun invalidateTimer() {
        mBiEventFireTimer.removeCallbacks(mTimerTicked)
    }

    /**
     * The new id makes the next setCumulativeSessionNumber and getSessionNumber treat this resume
     * as a new session.
     */
    private fun onSessionTimedOut() {
        mBlitzLogger.d("[BlitzBi]","Session timeout out. Setting new value for session Id.")
        mBlitzSessionId = BlitzDeviceUtils.getSessionId()
    }

    /**
     * Until this runs, every flush returns early and events only build up in the pending list and
     * the DB.
     */
    internal fun setBlitzDeviceId(appId: String?, deviceId: String?) {
        mBlitzLogger.d("[BlitzBi]","setBlitzDeviceId appId $appId deviceId $deviceId")
        mBlitzAppId = appId
        mBlitzDeviceId = deviceId
        mIsAppIdValidated = true
    }

    /**
     * Requires both the threshold check and a device id, sends only mPendingEvents without waiting
     * for any response, and removes nothing, so the events sent stay pending and stored. It stops
     * at the first batch whose JSON is empty.
     */
    private fun flushEmergency() {
        val shouldFlush = shouldFlushEvents()
        val isAppIdValid = isAppIdAvailable()

        if (!shouldFlush) {
            return
        }

        if (!isAppIdValid) {
            return
        }

        val pendingCopy: List<BlitzBiEventEntity> = synchronized(mPendingEventsLock) {
            ArrayList(mPendingEvents)
        }
        val listPending: List<List<BlitzBiEventEntity>> = getBatchesToFlush(pendingCopy)
        var i = 0
        val size: Int = listPending.size
        while (i < size) {
            val batch: List<BlitzBiEventEntity> = listPending[i]
            // The ++i inside the log advances the loop counter, so the message shows a 1-based
            // batch number.
            mBlitzLogger.d("[BlitzBi]","Going to emergency flush batch with batchsize:" + batch.size + ", batchNo:" + ++i + ", totalBatches:" + listPending.size + " with total events count:" + pendingCopy.size)
            val requestParams: String = getJSONDataForBatch(batch)
            if (TextUtils.isEmpty(requestParams)) {
                break
            }
            val baseUrl: String = mBiConfig.mBaseUrl
            mBiEventDataHandler.processJsonRequestWithoutResponse(baseUrl, requestParams, true)
        }
    }

    internal fun sendEvent(eventDict: Map<String, Any>) {
        sendEvents(listOf(eventDict))
    }

    /**
     * Each event becomes its own message on the serial queue, so events are stored in call order.
     */
    internal fun sendEvents(events: List<Map<String, Any>>) {
        for (event in events) {
            // enqueue pending
            enqueueEvent(event)
        }
    }
    /**
     * what=2 with arg1=1 marks a flush request on the serial queue, and the serial handler
     * forwards it to the network queue with arg1=2. This puts the flush behind every event message
     * already queued. isForced travels in obj as a Boolean.
     */
    private fun flush(isForced: Boolean = true) {
        val message = Message.obtain()
        message.what = 2
        message.obj = isForced
        message.arg1 = 1
        mSerialQueue.sendMessage(message)
    }

    /**
     * Runs on the network thread only, one flush at a time, including the flush that a new event
     * queues when it crosses a threshold. A forced call skips the size and time check, but nothing
     * is sent without a device id. The deadline moves before sending, so the time rule stays false
     * for the next 15 s.
     */
    internal fun checkAndFlush(isForced: Boolean) {
        mBlitzLogger.d("[BlitzBi]","checkAndFlush triggered")
        val shouldFlush = shouldFlushEvents()
        val isAppIdValid = isAppIdAvailable()
        mBlitzLogger.d("[BlitzBi]","shouldFlush: $shouldFlush, isAppIdAvailable: $isAppIdValid")
        if (isForced || shouldFlush) {

            if (!isAppIdValid) {
                return
            }

            updateNextFlushTime()

            // work on a local copy because the pending list
            // is modified when new events are added
            val pendingEventsCopy: MutableList<BlitzBiEventEntity>
            synchronized(mPendingEventsLock) {
                pendingEventsCopy = ArrayList(mPendingEvents)
                pendingEventsCopy.addAll(mOldPendingEvents)
            }
            mBlitzLogger.d("[BlitzBi]","sendPendingEventsToServer called with pendingEventsCopy size: " + pendingEventsCopy.size)
            sendPendingEventsToServer(pendingEventsCopy)
            // Cleared once the attempt ends; DB rows from batches that did not succeed stay, since
            // only successful batches are removed from the DB.
            mOldPendingEvents.clear()
        }
    }

    private fun enqueueEvent(event: Map<String, Any>) {
        val message = Message.obtain()
        // what=1 tells the shared handler to store the event.
        message.what = 1
        message.obj = event
        mSerialQueue.sendMessage(message)
    }

    /**
     * Wakes the network thread that is waiting in sendPendingEventsToServer; mDidFail stays false,
     * so that thread goes on to the next batch.
     */
    override fun success(data: Any?) {
        mBlitzLogger.d("[BlitzBi]","Bi events sending request success")
        mBlitzLogger.d("[BlitzBi]","Bi events sending request success")
        synchronized(mNetworkHandlerLock) {
            mNetworkHandlerLock.notify()
        }
    }

    override fun failure(error: Throwable, extraInfo: String) {
        // Set before notifying so that the woken thread sees the failure and sends no further
        // batches.
        mDidFail = true
        mBlitzLogger.d("[BlitzBi]","Bi events sending request failed")
        mBlitzLogger.d("[BlitzBi]","Bi events sending request failed")
        synchronized(mNetworkHandlerLock) {
            mNetworkHandlerLock.notify()
        }
    }

    /**
     * Sends batches one at a time and waits for each response, so at most one request is
     * outstanding. With 45 events and a batch size of 20 the batches are 20, 20 and 5; if the
     * second fails, only the first is removed from the pending list and the DB, and the rest wait
     * for a later flush. An interrupt also ends the loop without removing the current batch.
     */
    private fun sendPendingEventsToServer(pendingEventsCopy: List<BlitzBiEventEntity>) {
        val listPending: List<List<BlitzBiEventEntity>> = getBatchesToFlush(pendingEventsCopy)
        mBlitzLogger.d("[BlitzBi]","db size before remove :  " + mBiEventsDBHelper.allEvents.size)
        var i = 0
        val size = listPending.size
        while (i < size) {
            val batch = listPending[i]
            if (batch.isEmpty()) {
                i++
                continue
            }
            mBlitzLogger.d("[BlitzBi]","Going to normal flush batch with batchsize:" + batch.size + ", batchNo:" + ++i + ", totalBatches:" + listPending.size + " with total events count:" + pendingEventsCopy.size)

            // Reset here so a failure from an earlier flush does not stop this batch.
            mDidFail = false

            val jsonData: String = getJSONDataForBatch(batch)
            mBlitzLogger.d("[BlitzBi]","jsonData in batch while sendtoServer: $jsonData")
            // An empty JSON string ends the whole flush, leaving this batch and later ones
            // pending.
            if (TextUtils.isEmpty(jsonData)) {
                return
            }

            val url: String = mBiConfig.mBaseUrl

            // wait
            try {
                synchronized(mNetworkHandlerLock) {
                    mBiEventDataHandler.processJsonRequest(url, jsonData, this)
                    // Blocks the current thread, releasing the monitor, until success or failure
                    // notifies it.
                    mNetworkHandlerLock.wait()
                }
            } catch (e: InterruptedException) {
                mBlitzLogger.w("[BlitzBi]","Network handler thread got interrupted while it was supposed to wait peacefully")
                mBlitzLogger.d("[BlitzBi]","Network handler thread got interrupted while it was supposed to wait peacefully")
                break
            }
            if (mDidFail) {
                // don't go the next batches if this fails
                break
            }
            mBlitzLogger.d("[BlitzBi]","Successfully sent (normal flush) batchNo:$i")
            mBlitzLogger.d("[BlitzBi]","Successfully sent (normal flush) batchNo:$i")

            // batch sent, hence removing persisted data
            synchronized(mPendingEventsLock) { mPendingEvents.removeAll(batch) }
            // Pending entries and DB rows are removed only after a confirmed success, so a failed
            // batch is sent again on a later flush.
            mBiEventsDBHelper.removeEvents(batch)
            mBlitzLogger.d("[BlitzBi]", "db size after remove :  " + mBiEventsDBHelper.allEvents.size)
        }
    }

    /**
     * Both the serial and network queues use this same dispatch on their own background
     * HandlerThread. what=1 stores an event, what=2 with arg1=1 forwards a flush, and arg1=2
     * performs it. Passing flushes to the network thread keeps blocking uploads off the serial
     * thread.
     */
    private fun getHandlerAfterRestartWorkerThread(name: String): Handler {
        val ht = HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND)
        ht.start()
        return object : Handler(ht.looper) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 1) {
                    mBlitzLogger.d("[BlitzBi]","enqueue event called")
                    val event = msg.obj as Map<String, Any>

                    mBlitzLogger.d("[BlitzBi]","db size before insert :  " + mBiEventsDBHelper.allEvents.size)
                    // Copied into a mutable map so the caller's map is not changed when
                    // client_event_time is added.
                    val eventWithTime = event.toMutableMap()
                    addClientEventTime(eventWithTime)
                    val entity = mBiEventsDBHelper.insertEvent(eventWithTime)

                    synchronized(mPendingEventsLock) {
                        mPendingEvents.add(entity)
                        mBlitzLogger.d("[BlitzBi]", "db size after insert : " + mBiEventsDBHelper.allEvents.size)
                    }

                    // Checked after the add, so the event that reaches the batch size is included;
                    // with a size of 20, the 20th pending event queues the flush.
                    if (shouldFlushEvents()) {
                        flush(false)
                    }
                } else if (msg.what == 2) {
                    if (msg.arg1 == 1) {
                        // hand the flush over to the network queue
                        val message: Message = Message.obtain()
                        message.what = 2
                        message.arg1 = 2
                        message.obj = msg.obj
                        mNetworkQueue.sendMessage(message)
                        mBlitzLogger.d("[BlitzBi]","blitz flush event triggered from event handler")
                    } else if (msg.arg1 == 2) {
                        checkAndFlush(msg.obj as Boolean)
                        mBlitzLogger.d("[BlitzBi]","network handler called from event handler to flush events")
                    }
                }
            }
        }
    }

    /**
     * Used for the timer and functional handlers, which only run posted Runnables.
     */
    private fun getDefaultBackgroundLooper(name: String): Looper {
        val ht = HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND)
        ht.start()
        return ht.looper
    }

    /**
     * Cuts the list into consecutive slices of at most mMaxPendingCount; 45 events with a size of
     * 20 give [0,20), [20,40) and [40,45), and empty input gives no batches. The subList views
     * share the source list, so callers pass a copy that does not change while the batches are in
     * use.
     */
    private fun getBatchesToFlush(events: List<BlitzBiEventEntity>): List<List<BlitzBiEventEntity>> {
        val batches: MutableList<List<BlitzBiEventEntity>> = mutableListOf()
        val totalEvents = events.size
        var lastIndex = 0
        while (lastIndex < totalEvents) {
            val rem = totalEvents - lastIndex
            val processing = min(rem, mMaxPendingCount)
            val startIndex = lastIndex
            lastIndex += processing
            batches.add(events.subList(startIndex, lastIndex))
        }
        return batches
    }

    /**
     * Copies every event stored by earlier runs into a new list and assigns it from the serial
     * thread.
     */
    private fun setOldEventsWithOldSessionInfoUpdated() {
        mBlitzLogger.d("[BlitzBi]","setOldEventsWithOldSessionInfoUpdated")
        mSerialQueue.post(object : Runnable {
            override fun run() {
                val events = mBiEventsDBHelper.allEvents
                mOldPendingEvents = events.toMutableList()
            }
            })
    }

    /**
     * True when the pending count reaches the batch size or the deadline has passed; 3 pending
     * events after the deadline give true. Only mPendingEvents is counted, not the old events.
     */
    internal fun shouldFlushEvents(): Boolean {
        val shouldFlush: Boolean
        synchronized(mPendingEventsLock) {
            val pendingEventsCount = mPendingEvents.size
            shouldFlush = pendingEventsCount >= mMaxPendingCount || System.currentTimeMillis() > mNextFlushTime
        }
        return shouldFlush
    }

    private fun isAppIdAvailable(): Boolean {
        // Both the validated flag and a device id are needed, since getCommonParams reads the
        // device id with !!.
        return mIsAppIdValidated && mBlitzDeviceId != null
    }

    private fun updateNextFlushTime() {
        mNextFlushTime = System.currentTimeMillis() + mForceSendAfterSeconds * 1000
        mBlitzLogger.d("[BlitzBi]","updateNextFlushTime for next flush time : $mNextFlushTime")
    }

    private fun setBatchSize(size: Int) {
        mMaxPendingCount = size
    }

    /**
     * Fields sent with every request. Values from getBlitzCommonParams replace any earlier key,
     * because putAll runs after those keys are set, while blitzUserId and adid are written last.
     * adid is added only when ad tracking was requested at construction.
     */
    private fun getCommonParams(): Map<String, String> {
        val accountParams: MutableMap<String, String> = HashMap()

        accountParams["blitzDeviceId"] = mBlitzDeviceId!!
        accountParams["platformCode"] = BlitzDeviceUtils.getPlatformCode()
        accountParams["blitzSessionId"] = mBlitzSessionId
        accountParams["appVersion"] = BlitzDeviceUtils.getAppVersion()
        accountParams["timeZone"] = BlitzDeviceUtils.getTimeZone()
        accountParams["osId"] = BlitzDeviceUtils.getOSId()
        accountParams["connDetails"] = BlitzDeviceUtils.getConnDetails()
        accountParams["manufacturer"] = BlitzDeviceUtils.getManufacturer()
        accountParams["deviceModel"] = BlitzDeviceUtils.getDeviceModel()
        accountParams["carrierName"] = BlitzDeviceUtils.getCarrierName()
        accountParams["adTrackingEnabled"] = BlitzDeviceUtils.getAdTrackingEnabled()
        accountParams["appTrackingEnabled"] = BlitzDeviceUtils.getAppTrackingEnabled()
        accountParams["userAgent"] = BlitzDeviceUtils.getUserAgent()

        accountParams.putAll(BlitzDeviceUtils.getBlitzCommonParams())
        accountParams["blitzUserId"] = BlitzDeviceUtils.getBlitzUserId() ?: ""
        if (mAdTracking) {
            accountParams["adid"] = BlitzDeviceUtils.getGAID()
        }
        return accountParams
    }

    internal fun addClientEventTime(event: MutableMap<String, Any>) {
        // The time is stamped only when the isBlitzTime param, "YES" by default, converts to true;
        // it uses the service's internal clock and is stored as a string.
        val isBlitzTime = BlitzBiService.instance.getParamForKey("isBlitzTime", "YES").getBoolValue()
        if (isBlitzTime) {
            event["client_event_time"] = BlitzBiService.instance.getCurrentTimeInternal().toString()
        }
    }

    /**
     * Builds an object with commonParams and an events array holding each entity's stored map.
     * Common params are read at send time, so the current session id goes out with every batched
     * event, older ones included.
     */
    private fun getJSONDataForBatch(batch: List<BlitzBiEventEntity>): String {
        val events: MutableList<Map<String, Any?>> = mutableListOf()

        for (entity in batch) {
            events.add(entity.event!!)
        }
        val json = HashMap<String, Any>()
        json["commonParams"] = getCommonParams()
        json["events"] = events

        return BlitzUtility.getJsonStringFromDictionary(json)
    }

    private fun getLastSessionLength(): Long {
        // Seconds between the latest resume and the latest pause; a start at 100,000 ms and a
        // pause at 160,000 ms give 60.
        return (mSessionPauseTimeStamp - mSessionStartTimeStamp) / 1000
    }

    private fun getCumulativeSessionLengthInSecs(): Long {
        return mPrefs.getLong("cumulativeSessionLength", 0)
    }

    /**
     * All-time session count; it increases only when the live session id differs from the last one
     * recorded in prefs.
     */
    private fun setCumulativeSessionNumber() {
        val savedSessionId = mPrefs.getString("blitzSessionId", "")
        if(savedSessionId != mBlitzSessionId) {
            var counter = mPrefs.getInt("cumulativeSessionNumber", 0)
            mPrefs.edit().putInt("cumulativeSessionNumber", ++counter).commit()
        }
    }

    private fun getCumulativeSessionNumber(): Int {
        return mPrefs.getInt("cumulativeSessionNumber", 0)
    }
}
