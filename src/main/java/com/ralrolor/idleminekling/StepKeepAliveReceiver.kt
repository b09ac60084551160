package com.ralrolor.idleminekling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Receives the 30 s keep-alive alarm that StepCounterService books and hands the ping on to the
 * service as ACTION_KEEPALIVE, which flushes the sensor, sends pending steps and books the next
 * alarm.
 */
class StepKeepAliveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("StepKeepAliveReceiver", "Keep-alive alarm fired — pinging StepCounterService")
        val ping = Intent(context, StepCounterService::class.java).apply {
            action = StepCounterService.ACTION_KEEPALIVE
        }
        ContextCompat.startForegroundService(context, ping)
    }
}
