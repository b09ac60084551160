package com.ralrolor.idleminekling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Receives the restart alarm that StepCounterService.onTaskRemoved books while a plan is active,
 * and starts the service again in the foreground.
 */
class ServiceRestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("ServiceRestartReceiver", "Restart alarm fired (${intent?.action}) — starting StepCounterService")
        ContextCompat.startForegroundService(context, Intent(context, StepCounterService::class.java))
    }
}
