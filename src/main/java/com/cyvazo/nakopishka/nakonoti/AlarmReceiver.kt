/*
 * Receives an alarm broadcast whose TaskNotificationHelper.DATA_JSON extra holds a MyNotification
 * as JSON, decodes it, creates the notification channel and then shows the notification.
 */
package com.cyvazo.nakopishka.nakonoti

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            intent.getStringExtra(TaskNotificationHelper.DATA_JSON)?.let { json ->
                val myNotification = Json.decodeFromString<MyNotification>(json)
                TaskNotificationHelper.createNotificationChannel(context)
                TaskNotificationHelper.showNotification(context, myNotification)
            }
        } catch (e: Exception) {
            Log.e("UnityNative", "exception on : " + e.message)
        }
    }
}
