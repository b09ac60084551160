/*
 * Counts steps from the hardware cumulative step counter inside a foreground service and forwards
 * them to a backend in batches, sharing state with the Flutter side through its SharedPreferences
 * file. onCreate sets things up in a fixed order: wake lock, sensor thread, foreground
 * notification, restored counters, sensor listener, then a repeating wake-up alarm. Each sensor
 * event turns the raw reading into steps since a session baseline, adds the unsent part to
 * pendingDelta and calls maybeSend. maybeSend drains pendingDelta atomically and hands it to a
 * single-thread executor running sendBatch, which either credits the batch locally when Dart
 * synced recently or posts it over HTTP. Failed batches go back into pendingDelta, and counters
 * are persisted after each change so a restarted instance can resume them.
 */
package com.ralrolor.idleminekling

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Native foreground service that runs independently of Flutter.
 *
 * This service registers directly with TYPE_STEP_COUNTER from within the Android
 * process (no Flutter dependency) and POSTs batched step deltas to the backend
 * every ~10 steps or 30 s, whichever comes first.
 *
 * ── Shared state via FlutterSharedPreferences ────────────────────────────────
 * Flutter's SharedPreferences plugin writes to the file:
 *   FlutterSharedPreferences
 * with every key prefixed "flutter.".
 * This service reads/writes those same keys via Context.getSharedPreferences().
 *
 * Keys READ  (owned by Dart or user):
 *   flutter.global_walk_is_active          → is a plan currently tracking?
 *   flutter.global_walk_active_purchase_id → purchaseId param for the API call
 *   flutter.userID                         → userId param for the API call
 *
 * Keys WRITTEN (owned by this service):
 *   flutter.native_sensor_baseline   → sensor reading at session start (float)
 *   flutter.native_last_sent_total   → steps confirmed this session
 *   flutter.native_pending_delta     → steps counted but not yet sent
 *   flutter.global_walk_step_count   → UI step count (mirrors Dart, updated by native)
 *   flutter.global_walk_last_system_steps → last sensor total (for Dart to resume)
 *
 * ── AtomicLong for sensorBaseline ────────────────────────────────────────────
 * sensorBaseline is the absolute Float sensor value at session start. It is held
 * as raw Float bits using Float.floatToRawIntBits() / Float.intBitsToFloat().
 * lastSentTotal and pendingDelta are int-sized and use AtomicInteger directly.
 */
class StepCounterService : Service(), SensorEventListener {

    companion object {
        private const val TAG = "StepCounterService"
        private const val CHANNEL_ID = "native_step_sync_channel"
        private const val NOTIF_ID   = 9001

        private const val FLUTTER_PREFS  = "FlutterSharedPreferences"
        private const val KEY_IS_TRACKING  = "flutter.global_walk_is_active"
        private const val KEY_PURCHASE_ID  = "flutter.global_walk_active_purchase_id"
        private const val KEY_USER_ID      = "flutter.userID"
        /**
         * Read only by sendBatch, which adds it as a request header when it is non-blank.
         */
        private const val KEY_TOKEN        = "flutter.Token"

        private const val KEY_SENSOR_BASELINE       = "flutter.native_sensor_baseline"
        private const val KEY_LAST_SENT_TOTAL       = "flutter.native_last_sent_total"
        /**
         * Records which plan the persisted native counters belong to; restoreState compares it
         * with KEY_PURCHASE_ID to decide whether to keep them, and onDestroy removes it.
         */
        private const val KEY_NATIVE_PURCHASE_ID    = "flutter.native_active_purchase_id"
        private const val KEY_PENDING_DELTA         = "flutter.native_pending_delta"
        private const val KEY_DART_STEP_COUNT       = "flutter.global_walk_step_count"
        private const val KEY_DART_LAST_SYS_STEPS   = "flutter.global_walk_last_system_steps"
        // Timestamp of Dart's last sync
        private const val KEY_DART_LAST_SYNC_MS     = "flutter.global_walk_dart_last_sync_ms"

        // How long after a Dart sync we consider Dart "alive"
        private const val DART_ALIVE_THRESHOLD_MS = 60_000L

        /**
         * Concatenated directly after BASE_URL, so BASE_URL has to keep its trailing slash.
         */
        private const val UPDATE_PATH = "api/userwalkpurchaseplan/update-steps"

        // Flush thresholds
        private const val MIN_BATCH_STEPS = 10
        /**
         * A batch also goes out once this much time has passed since the previous drain, but only
         * when lastSendAtMs is non-zero, so the first batch of an instance needs the size
         * threshold or a keep-alive ping.
         */
        private const val MIN_BATCH_INTERVAL_MS = 30_000L

        /**
         * Read from the JVM system property steps.baseUrl each time a request is built, so a run
         * can point the service at another backend; the value must end with a slash.
         */
        private val BASE_URL: String
            get() = System.getProperty("steps.baseUrl", "https://steps-backend.example/")

        /**
         * onStartCommand compares the incoming intent's action with this value to recognise
         * keep-alive pings and force a flush.
         */
        const val ACTION_KEEPALIVE = "com.ralrolor.idleminekling.KEEPALIVE_STEP_SERVICE"
    }

    // ── Stored as raw Float bits inside an AtomicLong ────────
    private val sensorBaseline = AtomicLong(java.lang.Float.floatToRawIntBits(-1f).toLong())
    /**
     * The Long holds the Float's 32 raw bits sign-extended, and toInt() takes back exactly those
     * bits, so the round trip is lossless; -1f means no baseline yet, which onSensorChanged tests
     * with == -1f, as a reboot can move the baseline below zero.
     */
    private fun getSensorBaseline(): Float = java.lang.Float.intBitsToFloat(sensorBaseline.get().toInt())
    private fun setSensorBaseline(v: Float) = sensorBaseline.set(java.lang.Float.floatToRawIntBits(v).toLong())

    /**
     * Steps since the baseline that were acknowledged, either by the backend or by deferring to a
     * live Dart sync.
     */
    private val lastSentTotal    = AtomicInteger(0)
    /**
     * Steps counted but not yet handed to a send; maybeSend drains it to zero and failed sends add
     * the batch back.
     */
    private val pendingDelta     = AtomicInteger(0)
    /**
     * The batch that maybeSend drained and syncExecutor is still sending; onSensorChanged counts
     * it as already taken, and the executor task's finally block clears it.
     */
    private val inFlightDelta    = AtomicInteger(0)
    /**
     * Keeps at most one batch in flight on syncExecutor; set in maybeSend and cleared in the
     * executor task's finally block.
     */
    private val isSending        = AtomicBoolean(false)
    /**
     * Elapsed-realtime of the last drain; stays zero until this instance sends its first batch.
     */
    private var lastSendAtMs     = 0L

    private lateinit var sensorManager: SensorManager
    private var stepSensor: Sensor? = null
    /**
     * One thread, so batches run strictly one after another in submit order; onDestroy calls
     * shutdownNow on it.
     */
    private val syncExecutor = Executors.newSingleThreadExecutor()
    private var wakeLock: PowerManager.WakeLock? = null
    private var sensorThread: HandlerThread? = null
    /**
     * Bound to the sensor thread's Looper and passed to registerListener; null before
     * startSensorThread and after stopSensorThread.
     */
    private var sensorHandler: Handler? = null

    /**
     * sendBatch calls execute() synchronously, so each request can block the executor thread for
     * up to these timeouts per phase.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    // ── Service lifecycle ─────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")
        acquireWakeLock()
        startSensorThread()      // must precede registerSensor(), which needs sensorHandler
        startAsForeground()
        // Counters must be loaded before registerSensor, because the first event is measured
        // against the restored baseline and totals.
        restoreState()
        registerSensor()
        // Starts the alarm chain that brings keep-alive pings to onStartCommand every 30 s.
        scheduleKeepAlive()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ── Battery & OS Optimization Alert ──
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName)
        Log.d(TAG, "Battery Optimization Ignoring: $isIgnoringOptimizations")
        if (!isIgnoringOptimizations) {
            Log.w(TAG, "⚠️ APP IS BEING OPTIMIZED BY OS. Vivo/Xiaomi will kill this sync service soon. Please whitelist Idlemine in Settings -> Battery.")
        }

        // ── Keep-alive ping from StepKeepAliveReceiver ───────────────────────
        // sensor.flush() asks the HAL to deliver the latest hardware counter
        // without waiting for the next motion-based interrupt.
        if (intent?.action == ACTION_KEEPALIVE) {
            Log.d(TAG, "⏰ Keep-alive ping received — CPU woken, sensor HAL flushed")
            stepSensor?.let { sensorManager.flush(this) }
            // ignoreThresholds sends any positive pending count, e.g. 3 steps, even below
            // MIN_BATCH_STEPS; the value passed as the sensor total is lastSent plus pending.
            maybeSend(lastSentTotal.get() + pendingDelta.get(), ignoreThresholds = true)
            // setAndAllowWhileIdle alarms fire only once, so each ping books the next one to keep
            // the cycle going.
            scheduleKeepAlive()
            // START_STICKY: OS restarts service if killed, intent will be null
            return START_STICKY
        }
        Log.d(TAG, "onStartCommand")
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        val prefs = prefs()
        val purchaseId = prefs.getString(KEY_PURCHASE_ID, null)
        val isTracking = prefs.getBoolean(KEY_IS_TRACKING, false)

        // A purchase id that is blank or is just two double-quote characters counts as no plan,
        // the same rule onSensorChanged and sendBatch use.
        if (isTracking && !purchaseId.isNullOrBlank() && purchaseId != "\"\"") {
            val restartIntent = Intent(this, ServiceRestartReceiver::class.java).apply {
                action = "com.ralrolor.idleminekling.RESTART_STEP_SERVICE"
            }
            // Request code 1001 keeps this PendingIntent separate from the keep-alive one (1002);
            // an equal PendingIntent replaces an earlier restart alarm instead of adding a second.
            val pendingIntent = PendingIntent.getBroadcast(
                this, 1001, restartIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            // Wakes the device about 3 s later, even in Doze, to deliver the restart broadcast to
            // ServiceRestartReceiver.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 3000,
                pendingIntent
            )
            Log.d(TAG, "onTaskRemoved: restart alarm scheduled in 3 s for plan $purchaseId")
        } else {
            Log.d(TAG, "onTaskRemoved: no active plan, skipping restart schedule")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        sensorManager.unregisterListener(this)
        releaseWakeLock()
        cancelKeepAlive()
        stopSensorThread()   // quits the HandlerThread so its Looper thread exits
        syncExecutor.shutdownNow()

        // Clean slate for next service instance — wipe native-only state keys.
        // Flutter keys (global_walk_is_active, global_walk_active_purchase_id, etc.)
        // are owned by the app and are not touched here.
        pendingDelta.set(0)
        // With KEY_NATIVE_PURCHASE_ID removed, the next restoreState takes its else branch and
        // reads defaults, so the next session starts with baseline -1f and zero totals.
        prefs().edit()
            .remove(KEY_SENSOR_BASELINE)
            .remove(KEY_LAST_SENT_TOTAL)
            .remove(KEY_NATIVE_PURCHASE_ID)
            .remove(KEY_PENDING_DELTA)
            .apply()
        Log.d(TAG, "Service destroyed — native state wiped for clean next start")
    }

    // ── WakeLock ──────────────────────────────────────────────────────────────

    /**
     * Acquires a PARTIAL_WAKE_LOCK so the CPU stays awake (but screen can turn off)
     * for the lifetime of this service.
     */
    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "idlemine:StepCounterWakeLock"
        ).apply {
            // Not reference counted, so the single release in releaseWakeLock frees it however
            // many times it was acquired.
            setReferenceCounted(false)
            // Acquired without a timeout, so it stays held until onDestroy releases it.
            acquire()
        }
        Log.d(TAG, "WakeLock acquired — CPU stays awake for sensor delivery")
    }

    private fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        Log.d(TAG, "WakeLock released")
    }

    private fun startAsForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; older versions build the notification
        // without creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "Walk & Earn Sync", NotificationManager.IMPORTANCE_LOW)
            ch.description = "Keeps your steps syncing while walking"
            nm.createNotificationChannel(ch)
        }
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Idlemine – Walking")
            .setContentText("Your steps are being tracked in background")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        // Ties the service to this ongoing notification for its whole lifetime, which makes the
        // system much less likely to stop it in the background.
        startForeground(NOTIF_ID, notif)
    }

    // ── Sensor HandlerThread ──────────────────────────────────────────────────

    /**
     * Spawns a background HandlerThread that receives all sensor callbacks,
     * keeping them off the main-thread Looper.
     */
    private fun startSensorThread() {
        val thread = HandlerThread("StepSensorThread")
        thread.start()
        sensorThread  = thread
        // The Looper is available here because start() has already run on the new thread.
        sensorHandler = Handler(thread.looper)
        Log.d(TAG, "Sensor HandlerThread started")
    }

    private fun stopSensorThread() {
        sensorThread?.quitSafely()  // processes pending callbacks, then exits cleanly
        sensorThread  = null
        sensorHandler = null
    }

    // ── Sensor registration ───────────────────────────────────────────────────

    private fun registerSensor() {
        // This is the only place sensorManager is assigned, and onStartCommand and onDestroy use
        // it afterwards.
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        stepSensor    = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // On a device without the sensor no events arrive, so only keep-alive pings reach
        // maybeSend and they find nothing pending.
        if (stepSensor != null) {
            // Pass sensorHandler as the last argument — sensor events are delivered
            // on the dedicated HandlerThread, not the main thread.
            sensorManager.registerListener(
                this,
                stepSensor,
                SensorManager.SENSOR_DELAY_FASTEST,
                0,              // maxReportLatencyUs = 0 → deliver immediately
                sensorHandler
            )
            Log.d(TAG, "Step sensor registered on HandlerThread (DELAY_FASTEST)")
        } else {
            Log.w(TAG, "No TYPE_STEP_COUNTER sensor available on this device")
        }
    }

    // ── AlarmManager keep-alive scheduling ───────────────────────────────────

    private val KEEPALIVE_INTERVAL_MS  = 30_000L  // 30 s
    // Same request code for scheduling and cancelling so both refer to one PendingIntent.
    private val KEEPALIVE_REQUEST_CODE = 1002

    private fun scheduleKeepAlive() {
        // cancelKeepAlive builds the same intent with the same request code, so getBroadcast
        // returns a matching PendingIntent and the cancel reaches this alarm.
        val intent  = Intent(this, StepKeepAliveReceiver::class.java)
        val pending = PendingIntent.getBroadcast(
            this, KEEPALIVE_REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME_WAKEUP with setAndAllowWhileIdle: may fire during Doze and wakes the CPU
        am.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + KEEPALIVE_INTERVAL_MS,
            pending
        )
    }

    private fun cancelKeepAlive() {
        val intent  = Intent(this, StepKeepAliveReceiver::class.java)
        val pending = PendingIntent.getBroadcast(
            this, KEEPALIVE_REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        // Cancels only the pending keep-alive alarm; a ping already delivered still reaches
        // onStartCommand.
        am.cancel(pending)
    }

    // ── SharedPreferences (Flutter) ───────────────────────────────────────────

    private fun prefs(): SharedPreferences =
        getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)

    /** Restore persisted state — called once on service start. */
    private fun restoreState() {
        val p   = prefs()
        val nativePlanId  = p.getString(KEY_NATIVE_PURCHASE_ID, null)
        // Example: native "A" and Dart "B" resets the counters and records "B"; native null and
        // Dart "B" restores the stored counters and records "B"; equal ids, or a missing Dart id,
        // restore with no change.
        val dartPlanId    = p.getString(KEY_PURCHASE_ID, null)

        // If a *different* plan is active now, wipe all native baseline/counters
        // so the new plan starts fresh instead of carrying over stale state.
        if (!nativePlanId.isNullOrBlank() && !dartPlanId.isNullOrBlank()
            && nativePlanId != dartPlanId
        ) {
            Log.d(TAG, "Plan changed ($nativePlanId → $dartPlanId) — resetting native state")
            setSensorBaseline(-1f)
            lastSentTotal.set(0)
            pendingDelta.set(0)
            p.edit().putString(KEY_NATIVE_PURCHASE_ID, dartPlanId).apply()
        } else {
            // Missing keys fall back to -1f and 0, which is the same as starting a fresh session.
            setSensorBaseline(p.getFloat(KEY_SENSOR_BASELINE, -1f))
            lastSentTotal.set(p.getInt(KEY_LAST_SENT_TOTAL, 0))
            pendingDelta.set(p.getInt(KEY_PENDING_DELTA, 0))
            if (nativePlanId.isNullOrBlank() && !dartPlanId.isNullOrBlank()) {
                p.edit().putString(KEY_NATIVE_PURCHASE_ID, dartPlanId).apply()
            }
        }
        Log.d(TAG, "State restored: baseline=${getSensorBaseline()} lastSent=${lastSentTotal.get()} pending=${pendingDelta.get()}")
    }

    /** Persist this service's own state to its owned keys. */
    private fun persistOwnState() {
        // apply() updates the in-memory prefs at once and writes them to disk in the background.
        prefs().edit()
            .putFloat(KEY_SENSOR_BASELINE,  getSensorBaseline())
            .putInt(KEY_LAST_SENT_TOTAL,    lastSentTotal.get())
            .putInt(KEY_PENDING_DELTA,      pendingDelta.get())
            .apply()
    }

    /**
     * Update the Dart-visible step count and the latest sensor total.
     */
    private fun updateDartPrefs(serverStepCount: Int, currentSensorTotal: Int) {
        // Written as Long because the Flutter preferences plugin stores Dart integers as Long on
        // Android.
        prefs().edit()
            .putLong(KEY_DART_STEP_COUNT,     serverStepCount.toLong())
            .putLong(KEY_DART_LAST_SYS_STEPS, currentSensorTotal.toLong())
            .apply()
        Log.d(TAG, "Dart prefs updated: serverSteps=$serverStepCount sensorTotal=$currentSensorTotal")
    }

    // ── SensorEventListener ───────────────────────────────────────────────────

    /**
     * Called by the OS on every TYPE_STEP_COUNTER update.
     *
     * values[0] is the cumulative count since the last reboot.
     * We subtract the session baseline to get steps walked since the plan started.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
        val raw = event.values[0]

        // The flags are read again on every event, so a stop or plan change made from Dart applies
        // to the next reading.
        val p              = prefs()
        val isTracking     = p.getBoolean(KEY_IS_TRACKING, false)
        val purchaseId     = p.getString(KEY_PURCHASE_ID, null)

        if (!isTracking) return  // tracking is OFF — no need to do work

        if (purchaseId.isNullOrBlank() || purchaseId == "\"\"") {
            return
        }

        // Establish baseline on first reading of this session
        if (getSensorBaseline() == -1f) {
            setSensorBaseline(raw)
            persistOwnState()
            Log.d(TAG, "Sensor baseline established: $raw")
        }

        // Example: baseline 1000 and raw 1025 give 25; with lastSent 10 and pending 5 the delta is
        // 10, pending becomes 15 and maybeSend sees it at or above MIN_BATCH_STEPS. A reading
        // below the baseline, as after a reboot resets the counter, moves the baseline down so
        // the total carries on from the steps already counted.
        if (raw < getSensorBaseline()) {
            setSensorBaseline(raw - lastSentTotal.get() - pendingDelta.get() - inFlightDelta.get())
            persistOwnState()
        }
        val totalSinceBaseline = (raw - getSensorBaseline()).toInt().coerceAtLeast(0)
        // Because the counters and the batch in flight are subtracted, repeated events with the
        // same raw value add nothing.
        val delta = totalSinceBaseline - lastSentTotal.get() - pendingDelta.get() - inFlightDelta.get()

        if (delta > 0) {
            pendingDelta.addAndGet(delta)
            persistOwnState()
            Log.d(TAG, "New steps: +$delta  pending=${pendingDelta.get()}  totalSinceBaseline=$totalSinceBaseline")
            // totalSinceBaseline is the value sendBatch later writes to KEY_DART_LAST_SYS_STEPS.
            maybeSend(totalSinceBaseline)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // ── Batched HTTP sync ─────────────────────────────────────────────────────

    /**
     * Flush pending_delta to the backend if we've hit the size or time threshold.
     */
    private fun maybeSend(currentSensorTotal: Int, ignoreThresholds: Boolean = false) {

        val now     = SystemClock.elapsedRealtime()
        val pending = pendingDelta.get()
        val sizeOk  = pending >= MIN_BATCH_STEPS || (ignoreThresholds && pending > 0)
        // Example: 4 steps pending and the last drain 40 s ago gives timeOk true, so the 4 steps
        // are sent; with no earlier drain, lastSendAtMs is 0 and the call waits.
        val timeOk  = lastSendAtMs > 0 && (now - lastSendAtMs) >= MIN_BATCH_INTERVAL_MS

        if (!sizeOk && !timeOk && !ignoreThresholds) return
        // Also stops time-triggered and keep-alive calls when nothing is pending.
        if (pending <= 0) return
        // A call that loses this race leaves its steps in pendingDelta for the next event or ping.
        if (isSending.getAndSet(true)) return   // a send round is already in progress

        val batch = pendingDelta.getAndSet(0)   // atomic drain — no other thread can take these
        inFlightDelta.set(batch)
        // The drained zero is persisted before the network call, so a restart during the send does
        // not pick up this batch again.
        persistOwnState()
        // Set at drain time rather than on success, so a failing batch still waits
        // MIN_BATCH_INTERVAL_MS before a time-based retry.
        lastSendAtMs = now

        syncExecutor.execute {
            try {
                val ok = sendBatch(batch, currentSensorTotal)
                // After a 404/410 or with tracking off, isTrackingExpired is true and the batch is
                // dropped.
                if (!ok && !isTrackingExpired()) {
                    // Re-queue only if tracking is still live; if stopped, discard.
                    pendingDelta.addAndGet(batch)
                    persistOwnState()
                }
            } finally {
                // Cleared even if sendBatch throws, so later calls can start a new round.
                inFlightDelta.set(0)
                isSending.set(false)
            }
        }
    }

    /** Returns true if the service should NOT re-queue steps (plan is gone). */
    private fun isTrackingExpired(): Boolean {
        val p = prefs()
        // A blank purchase id alone is enough to count as expired, even with the tracking flag
        // still set.
        return !p.getBoolean(KEY_IS_TRACKING, false) ||
               p.getString(KEY_PURCHASE_ID, null).isNullOrBlank()
    }

    /**
     * Performs a POST to /api/userwalkpurchaseplan/update-steps.
     *
     * userId and purchaseId travel in the JSON payload.
     *
     * Returns true if the server acknowledged the delta (HTTP 2xx), if the
     * delta was left to a recently active Dart sync, or if the ids are missing
     * and the delta was already put back into pendingDelta here.
     */
    private fun sendBatch(batch: Int, currentSensorTotal: Int): Boolean {
        val p          = prefs()
        val userId     = p.getString(KEY_USER_ID,     null)
        val token      = p.getString(KEY_TOKEN,       null)
        val purchaseId = p.getString(KEY_PURCHASE_ID, null)
        val isTracking = p.getBoolean(KEY_IS_TRACKING, false)

        // Returning false with tracking off makes isTrackingExpired true in maybeSend, so the
        // batch is discarded rather than re-queued.
        if (!isTracking) {
            if (batch > 0) {
                Log.d(TAG, "No active plan — DISCARDING $batch steps (cross-plan protection)")
            }
            return false
        }

        if (userId.isNullOrBlank() || purchaseId.isNullOrBlank() || purchaseId == "\"\"") {
            // Tracking is on but IDs are missing — keep the steps without a network call. The
            // batch is re-queued here, so true keeps maybeSend from adding it a second time.
            pendingDelta.addAndGet(batch)
            persistOwnState()
            Log.w(TAG, "IDs not ready — re-queued $batch steps")
            return true
        }

        // ── Dart freshness check ──────────────────────────────────────────
        // If Dart synced within the last 60 s it is considered alive; native
        // only acknowledges the delta locally instead of making a duplicate
        // API call.
        val dartLastSyncMs  = p.getLong(KEY_DART_LAST_SYNC_MS, 0L)
        // Compared with System.currentTimeMillis, so the stored sync time is read as wall-clock
        // millis; 0 means Dart has never synced and native posts.
        val dartTimeSinceMs = System.currentTimeMillis() - dartLastSyncMs
        // Example: a sync 45 000 ms ago is under DART_ALIVE_THRESHOLD_MS, so the batch is credited
        // without a request; at 60 000 ms or more native posts it.
        val dartIsAlive     = dartLastSyncMs > 0L && dartTimeSinceMs < DART_ALIVE_THRESHOLD_MS

        if (dartIsAlive) {
            // The batch counts as sent with no request, and the stored Dart step count is written
            // back unchanged next to the new sensor total.
            lastSentTotal.addAndGet(batch)
            persistOwnState()
            val dartStepCount = p.getLong(KEY_DART_STEP_COUNT, 0L).toInt()
            updateDartPrefs(dartStepCount, currentSensorTotal)
            Log.d(TAG, "🤝 Deferred to Dart (${dartTimeSinceMs}ms) — $batch steps acknowledged")
            return true
        }

        // Dart has been silent — send via native HTTP
        Log.d(TAG, "📡 Native taking over (Dart silent ${dartTimeSinceMs}ms) — batch=$batch")

        return try {
            // Only the delta for this batch goes to the server, not the running total.
            val bodyJson = JSONObject()
                .put("userId",        userId)
                .put("purchaseId",    purchaseId)
                .put("stepCount",     batch)
                .toString()

            val requestBody = bodyJson.toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$BASE_URL$UPDATE_PATH")
                .addHeader("Content-Type",  "application/json")
                .addHeader("appversion",    "1.3.30")
                .addHeader("devicetype",    "android")
                .addHeader("userid",        userId)
                .post(requestBody)
                .also { if (!token.isNullOrBlank()) it.addHeader("token", token) }
                .build()

            // use closes the response on every path, including the early return false.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    // 404 or 410 means the plan is gone: the tracking flag is switched off, so
                    // maybeSend drops the batch and later sensor events return early.
                    val isDead = (code == 404 || code == 410)
                    if (isDead) {
                        Log.w(TAG, "❌ HTTP $code — plan no longer exists. DISCARDING $batch steps and stopping.")
                        p.edit().putBoolean(KEY_IS_TRACKING, false).apply()
                    } else {
                        // Other non-2xx codes return false with tracking still on, so maybeSend
                        // adds the batch back to pendingDelta.
                        Log.w(TAG, "❌ Sync [BG] failed: HTTP $code — will re-queue $batch steps")
                    }
                    return false
                }

                // Echo server authority back so Dart's display stays accurate
                val bodyStr    = response.body?.string() ?: ""
                var serverSteps = -1
                // A missing field or unparsable body leaves serverSteps at -1, so a send the
                // server already accepted still counts as a success.
                try { serverSteps = JSONObject(bodyStr).optJSONObject("data")?.optInt("currentStepCount", -1) ?: -1 } catch (_: Exception) {}

                // Commit this batch to lastSentTotal
                lastSentTotal.addAndGet(batch)
                persistOwnState()

                if (serverSteps >= 0) {
                    Log.d(TAG, "✅ API Sync [BG]: Sent $batch, Server=$serverSteps")
                    updateDartPrefs(serverSteps, currentSensorTotal)
                } else {
                    // Example: a stored count of 120 and a batch of 10 writes 130.
                    val localFallback = p.getLong(KEY_DART_STEP_COUNT, 0L).toInt() + batch
                    Log.d(TAG, "✅ API Sync [BG]: Sent $batch, Server=unknown, Local=$localFallback")
                    updateDartPrefs(localFallback, currentSensorTotal)
                }
                true
            }
        } catch (e: Exception) {
            // Timeouts and network errors end up here; maybeSend re-queues the batch while
            // tracking is still on.
            Log.e(TAG, "❌ Sync [BG] error — will re-queue $batch steps", e)
            false
        }
    }
}
