package com.ralrolor.idleminekling

import android.app.AlarmManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

/**
 * The start: runs StepCounterService under Robolectric, which stands in for the Android host, and
 * plays the host's and the Flutter side's part (the prefs). Run by the README's start command,
 * not by `mvn test`:
 *   mvn -q test -Dtest=WalkExample -Dexample.userId=U1 -Dexample.planId=P1 -Dexample.readings="1000 1004 1012 1030"
 */
@RunWith(RobolectricTestRunner::class)
class WalkExample {

    @Test
    fun walk() {
        val app = RuntimeEnvironment.getApplication()
        // The keys that the Flutter side owns.
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("flutter.userID", System.getProperty("example.userId"))
            .putString("flutter.global_walk_active_purchase_id", System.getProperty("example.planId"))
            .putBoolean("flutter.global_walk_is_active", true)
            .commit()

        // The host: a step-counter sensor, then the service created and started.
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensorManager).addSensor(sensor)
        val controller = Robolectric.buildService(StepCounterService::class.java).create().startCommand(0, 1)

        // A walking user's readings, one at a time.
        for (reading in System.getProperty("example.readings", "").split(" ").filter { it.isNotBlank() }) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, floatArrayOf(reading.toFloat())).build()
            )
            Thread.sleep(500)
        }

        // The keep-alive alarm fires; the service started by StepKeepAliveReceiver gets the ping.
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        Thread.sleep(500)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        println("Foreground notification ${shadowOf(controller.get()).lastForegroundNotificationId} on ${notification.channelId}: " +
            "${notification.extras.getString("android.title")} — ${notification.extras.getString("android.text")}")
        val tags = setOf("StepCounterService", "StepKeepAliveReceiver", "ServiceRestartReceiver")
        ShadowLog.getLogs().filter { it.tag in tags }.forEach { println("${it.tag}: ${it.msg}") }
        shadowOf(Looper.getMainLooper()).idle()
        println(File(app.dataDir, "shared_prefs/FlutterSharedPreferences.xml").readText())
    }
}
