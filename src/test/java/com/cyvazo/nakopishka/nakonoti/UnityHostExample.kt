/*
 * Runs the Unity side's call under Robolectric by passing a JSON payload file to
 * restoreNotifications. It then lists the scheduled alarms in trigger order, with the task id
 * decoded from each alarm's intent extra. Finally it fires the alarms one by one as Android would
 * and prints each resulting notification's title and text. The notification is looked up by the
 * CHANNEL_ID tag and the task id, so every fired alarm must post under its own task id.
 */
package com.cyvazo.nakopishka.nakonoti

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: does the Unity side's part under Robolectric, then fires the alarms as Android would.
 * Run: mvn -q test -Dtest=UnityHostExample -Dpayload=<file>
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The payload property picks the input file, and without it a bundled example payload
        // under test resources is read.
        val json = File(System.getProperty("payload") ?: "src/test/resources/example-payload.json").readText()
        TaskNotificationHelper.restoreNotifications(context, json)

        val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Sorting by trigger time makes both the listing and the firing below follow the order the
        // alarms would go off.
        val alarms = alarmManager.scheduledAlarms.sortedBy { it.triggerAtTime }
        val taskIds = alarms.map {
            val extra = shadowOf(it.operation).savedIntent.getStringExtra(TaskNotificationHelper.DATA_JSON)!!
            Json.decodeFromString<MyNotification>(extra).taskId
        }
        alarms.zip(taskIds).forEach { (alarm, taskId) ->
            println("alarm at ${simpleDateFormat.format(alarm.triggerAtTime)}: task $taskId")
        }

        val notificationManager = shadowOf(context.getSystemService(NotificationManager::class.java))
        alarms.zip(taskIds).forEach { (alarm, taskId) ->
            alarmManager.fireAlarm(alarm)
            // Idling the main looper delivers the fired alarm to its receiver before the posted
            // notification is read.
            shadowOf(Looper.getMainLooper()).idle()
            val posted = notificationManager.getNotification(TaskNotificationHelper.CHANNEL_ID, taskId.toInt())
            println("notification $taskId: ${posted.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                " - ${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }
}
