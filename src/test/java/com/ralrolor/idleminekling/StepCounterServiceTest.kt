/*
 * Runs StepCounterService under Robolectric against a MockWebServer and checks what it does with
 * step-counter readings, the shared prefs and the keep-alive and restart alarms. The prefs play
 * the Flutter side: setUp writes an active plan, tests change keys before or between readings, and
 * assertions read the keys the service writes back. Each test builds the service with start(),
 * feeds cumulative counter values through walk(), and fires the keep-alive alarm through
 * keepAlive(). walk(), settle() and keepAlive() all go through controller, so they only work after
 * start().
 */
package com.ralrolor.idleminekling

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepCounterServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service reads and writes this same file; every key carries the "flutter." prefix.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    private val server = MockWebServer()
    /**
     * Set only by start(), which a test may call again after controller.destroy() to get a fresh
     * instance.
     */
    private lateinit var controller: ServiceController<StepCounterService>

    @Before
    fun setUp() {
        server.start()
        // The service is built only after this property points at the mock server; tearDown clears
        // it so it does not carry into later tests.
        System.setProperty("steps.baseUrl", server.url("/").toString())
        shadowOf(sensorManager).addSensor(sensor)
        activePlan()
    }

    /** The keys that the Flutter side owns, as it writes them while plan P1 of user U1 is tracked. */
    private fun activePlan() {
        // commit() writes synchronously, so the values are in place before the service reads them.
        prefs.edit()
            .putString("flutter.userID", "U1")
            .putString("flutter.global_walk_active_purchase_id", "P1")
            .putBoolean("flutter.global_walk_is_active", true)
            .commit()
    }

    @After
    fun tearDown() {
        System.clearProperty("steps.baseUrl")
        server.shutdown()
    }

    private fun start(): StepCounterService {
        // Only create() runs, never startCommand(), so each test sees onCreate's work alone until
        // keepAlive() delivers an intent.
        controller = Robolectric.buildService(StepCounterService::class.java).create()
        return controller.get()
    }

    /**
     * Readings are running counter totals, not per-event step counts; settling after each one lets
     * any batch it sets off finish before the next reading arrives.
     */
    private fun walk(vararg readings: Int) {
        for (reading in readings) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, floatArrayOf(reading.toFloat())).build()
            )
            settle()
        }
    }

    /** Waits until every batch handed to the service's sync executor has finished. */
    private fun settle() {
        // Reads the private syncExecutor field by reflection, so renaming that field breaks every
        // test that walks; the 20 s cap turns a hung batch into a TimeoutException instead of a
        // stuck test.
        val field = StepCounterService::class.java.getDeclaredField("syncExecutor").apply { isAccessible = true }
        (field.get(controller.get()) as ExecutorService).submit {}.get(20, TimeUnit.SECONDS)
    }

    /** Fires the keep-alive alarm and hands the intent that StepKeepAliveReceiver starts to the service. */
    private fun keepAlive() {
        // nextScheduledAlarm removes the alarm from the shadow's list. Sending it and idling the
        // main looper runs StepKeepAliveReceiver, whose service start Robolectric only records, so
        // the recorded intent is taken here and delivered by hand.
        shadowOf(alarmManager).nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val ping = shadowOf(app).nextStartedService
        assertEquals(StepCounterService.ACTION_KEEPALIVE, ping.action)
        controller.withIntent(ping).startCommand(0, 1)
        settle()
    }

    /**
     * The -1 default tells a missing key apart from a stored zero.
     */
    private fun pending() = prefs.getInt("flutter.native_pending_delta", -1)

    @Test
    fun onCreateGoesForegroundHoldsWakeLockListensAndBooksKeepAlive() {
        val service = start()

        assertEquals(9001, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("native_step_sync_channel", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(sensorManager).hasListener(service, sensor))
        val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // The Robolectric clock only moves when the looper is idled, so the trigger time is
        // exactly the current time plus 30 s.
        assertEquals(SystemClock.elapsedRealtime() + 30_000, alarm.triggerAtMs)
    }

    @Test
    fun firstReadingSetsBaselineAndLaterReadingsArePersistedAsPending() {
        start()
        // 1000 becomes the baseline, 1004 leaves 4 pending, 1007 leaves 7 and the repeated 1007
        // adds nothing; 7 is below ten, so nothing is posted.
        walk(1000, 1004, 1007, 1007)

        assertEquals(1000f, prefs.getFloat("flutter.native_sensor_baseline", -1f))
        assertEquals(7, pending())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun readingsCountNothingWithoutTrackingOrWithBlankOrQuotedPlanId() {
        // Each case switches tracking off in one way; activePlan() restores the plan after each
        // one.
        val cases = listOf<(SharedPreferences.Editor) -> Unit>(
            { it.putBoolean("flutter.global_walk_is_active", false) },
            { it.putString("flutter.global_walk_active_purchase_id", " ") },
            { it.putString("flutter.global_walk_active_purchase_id", "\"\"") },
        )
        start()
        for (case in cases) {
            prefs.edit().also(case).commit()
            // 1000 to 1020 would be 20 steps, yet neither a baseline nor a pending count is
            // written.
            walk(1000, 1020)
            assertFalse(prefs.contains("flutter.native_sensor_baseline"))
            assertFalse(prefs.contains("flutter.native_pending_delta"))
            activePlan()
        }
    }

    @Test
    fun tenPendingStepsPostOneBatchAndStoreTheServerCount() {
        prefs.edit().putString("flutter.Token", "T1").commit()
        server.enqueue(MockResponse().setBody("""{"data":{"currentStepCount":250}}"""))
        start()
        // 1000 is the baseline and 1010 brings pending to 10, which posts one batch of 10; the
        // reply's 250 is stored as the step count, and 10 becomes both the last system steps and
        // the last sent total.
        walk(1000, 1004, 1010)

        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/userwalkpurchaseplan/update-steps", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("U1", body.getString("userId"))
        assertEquals("P1", body.getString("purchaseId"))
        assertEquals(10, body.getInt("stepCount"))
        assertEquals("U1", request.getHeader("userid"))
        assertEquals("T1", request.getHeader("token"))
        assertEquals("android", request.getHeader("devicetype"))
        assertEquals("1.3.30", request.getHeader("appversion"))
        assertEquals(1, server.requestCount)
        assertEquals(250L, prefs.getLong("flutter.global_walk_step_count", -1))
        assertEquals(10L, prefs.getLong("flutter.global_walk_last_system_steps", -1))
        assertEquals(10, prefs.getInt("flutter.native_last_sent_total", -1))
        assertEquals(0, pending())
    }

    @Test
    fun aReadingWhileABatchIsSentCountsOnlyItsOwnSteps() {
        // The one-second header delay keeps the first request in flight while the 1013 reading
        // arrives.
        server.enqueue(MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS))
        start()
        walk(1000)
        // Sent without settle(), so the batch of 12 from this reading is still running when 1013
        // comes in; only 13 - 12 = 1 step stays pending.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(1012f)).build())
        server.takeRequest(1, TimeUnit.SECONDS)!!
        walk(1013)

        assertEquals(12, prefs.getInt("flutter.native_last_sent_total", -1))
        assertEquals(1, pending())
    }

    @Test
    fun replyWithoutCountFallsBackToStoredCountPlusBatchAndTokenIsLeftOut() {
        // With no currentStepCount in the reply, the stored 120 plus the batch of 10 gives 130; no
        // flutter.Token is set, so no token header is sent.
        prefs.edit().putLong("flutter.global_walk_step_count", 120).commit()
        server.enqueue(MockResponse().setBody("{}"))
        start()
        walk(1000, 1010)

        assertNull(server.takeRequest(1, TimeUnit.SECONDS)!!.getHeader("token"))
        assertEquals(130L, prefs.getLong("flutter.global_walk_step_count", -1))
    }

    @Test
    fun thirtySecondsAfterTheLastDrainAFewStepsGoOut() {
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("{}"))
        start()
        // 1010 posts 10, and 1013 leaves 3 pending, below the threshold.
        walk(1000, 1010, 1013)
        assertEquals(3, pending())

        // After 30 s of main-looper time, the 1014 reading sends its 4 pending steps even though
        // that is fewer than ten, bringing the last sent total to 14.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        walk(1014)

        assertEquals(2, server.requestCount)
        assertEquals(0, pending())
        assertEquals(14, prefs.getInt("flutter.native_last_sent_total", -1))
    }

    @Test
    fun goneOrStoppedPlanDropsTheBatch() {
        // Each code clears global_walk_is_active and drops the batch; destroy() removes the native
        // keys, so the next start() takes a fresh baseline.
        for (code in listOf(404, 410)) {
            server.enqueue(MockResponse().setResponseCode(code))
            start()
            walk(1000, 1010)
            assertFalse(prefs.getBoolean("flutter.global_walk_is_active", true))
            assertEquals(0, pending())
            controller.destroy()
            activePlan()
        }
        start()
        walk(1000, 1004)
        // With tracking switched off, the keep-alive drops the 4 pending steps without a request;
        // the 2 requests counted are the 404 and 410 replies.
        prefs.edit().putBoolean("flutter.global_walk_is_active", false).commit()
        keepAlive()
        assertEquals(2, server.requestCount)
        assertEquals(0, pending())
    }

    @Test
    fun otherErrorCodeOrNoServerRequeuesTheBatch() {
        server.enqueue(MockResponse().setResponseCode(500))
        start()
        walk(1000, 1010)
        // A 500 reply puts the batch of 10 back as pending.
        assertEquals(10, pending())

        // With the server down the request fails, the 10 steps stay pending and the last sent
        // total stays 0.
        server.shutdown()
        keepAlive()
        assertEquals(10, pending())
        assertEquals(0, prefs.getInt("flutter.native_last_sent_total", -1))
    }

    @Test
    fun missingIdsKeepTheBatchOnceWithoutARequest() {
        prefs.edit().remove("flutter.userID").commit()
        start()
        // Without a userID, 1000, 1004 and 1012 pile up 12 pending steps and no request is made.
        walk(1000, 1004, 1012)
        assertEquals(12, pending())

        prefs.edit().putString("flutter.userID", "U1").putString("flutter.global_walk_active_purchase_id", "\"\"").commit()
        keepAlive()
        assertEquals(12, pending())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun recentDartSyncCreditsTheBatchWithoutARequest() {
        // The Dart side last synced 45 s ago, so the batch of 10 counts as sent without a request
        // and the stored 77 is left as is.
        prefs.edit()
            .putLong("flutter.global_walk_dart_last_sync_ms", System.currentTimeMillis() - 45_000)
            .putLong("flutter.global_walk_step_count", 77)
            .commit()
        start()
        walk(1000, 1010)

        assertEquals(0, server.requestCount)
        assertEquals(10, prefs.getInt("flutter.native_last_sent_total", -1))
        assertEquals(0, pending())
        assertEquals(77L, prefs.getLong("flutter.global_walk_step_count", -1))
        assertEquals(10L, prefs.getLong("flutter.global_walk_last_system_steps", -1))
    }

    @Test
    fun keepAliveSendsFewerThanTenStepsAndBooksTheNextAlarm() {
        server.enqueue(MockResponse().setBody("""{"data":{"currentStepCount":4}}"""))
        start()
        walk(1000, 1004)
        keepAlive()

        assertEquals(4, JSONObject(server.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8()).getInt("stepCount"))
        assertEquals(0, pending())
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm())
    }

    @Test
    fun taskRemovedBooksTheRestartAlarmOnlyWithAnActivePlan() {
        val service = start()
        // Takes the keep-alive alarm off the list, so the next peek sees only what onTaskRemoved
        // books.
        shadowOf(alarmManager).nextScheduledAlarm // the keep-alive alarm

        prefs.edit().putString("flutter.global_walk_active_purchase_id", "\"\"").commit()
        service.onTaskRemoved(null)
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm())

        prefs.edit().putString("flutter.global_walk_active_purchase_id", "P1").commit()
        service.onTaskRemoved(null)
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!
        // The restart alarm is due 3 s out; sending it runs ServiceRestartReceiver, which starts
        // the service by component.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtMs)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StepCounterService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun newInstanceResumesTheSamePlanAndResetsForAnotherPlan() {
        // Seeds the native counters as an earlier instance would leave them, with the plan id it
        // was tracking.
        fun persistedCounters(nativePlanId: String) = prefs.edit()
            .putFloat("flutter.native_sensor_baseline", 1000f)
            .putInt("flutter.native_last_sent_total", 20)
            .putInt("flutter.native_pending_delta", 3)
            .putString("flutter.native_active_purchase_id", nativePlanId)
            .commit()
        persistedCounters("P1")
        start()
        // Same plan, so baseline 1000 and last sent 20 carry over: 1025 gives 25 - 20 = 5 pending,
        // not 3 + 5.
        walk(1025)
        assertEquals(5, pending())
        walk(30, 36) // the counter restarted from zero after a reboot
        // After the counter drops to 30, pending reaches 11, the earlier 5 plus the 6 from 30 to
        // 36.
        assertEquals(11, pending())
        controller.destroy()

        persistedCounters("P0")
        start()
        // The stored P0 does not match P1, so 1025 becomes the new baseline, 1030 leaves 5 pending
        // and the native plan id is rewritten to P1.
        walk(1025, 1030)
        assertEquals(1025f, prefs.getFloat("flutter.native_sensor_baseline", -1f))
        assertEquals(5, pending())
        assertEquals("P1", prefs.getString("flutter.native_active_purchase_id", null))
    }

    @Test
    fun onDestroyWipesNativeKeysReleasesWakeLockAndCancelsTheAlarm() {
        start()
        walk(1000, 1004)
        controller.destroy()

        // All four native keys are removed, while the Flutter-owned global_walk_is_active is left
        // true.
        for (key in listOf("sensor_baseline", "last_sent_total", "active_purchase_id", "pending_delta")) {
            assertFalse(key, prefs.contains("flutter.native_$key"))
        }
        assertTrue(prefs.getBoolean("flutter.global_walk_is_active", false))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm())
    }
}
