package com.weldelio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent

/**
 * Keeps the process in the foreground while Room runs a call with an audio device; Room starts and stops it.
 */
class CallService : Service() {
	companion object { @Volatile var activeRoom: Room? = null }

	override fun onBind(intent: Intent?) = null
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("call", "Calls", NotificationManager.IMPORTANCE_LOW))
		startForeground(1, Notification.Builder(this, "call").setSmallIcon(android.R.drawable.sym_call_outgoing).setContentTitle("Call in progress").setOngoing(true).build())
		return START_NOT_STICKY
	}
	// The call ends with the app.
	override fun onTaskRemoved(rootIntent: Intent?) { activeRoom?.close(); stopSelf() }
}
