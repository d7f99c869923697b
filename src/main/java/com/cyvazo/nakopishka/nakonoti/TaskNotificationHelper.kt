/*
 * Schedules, cancels and shows task reminder notifications with AlarmManager, and keeps a copy of
 * every scheduled entry in NotificationStorage so later cancels can rebuild matching
 * PendingIntents. Push data or JSON from Unity enters through processOnReceiveDataMap, which
 * decodes a PushDataDto, maps its entries to MyNotification and splits them into entries to
 * schedule and entries to cancel. Scheduling first cancels any alarms and stored entries for the
 * same task ids, then sets exact wake-up alarms and appends the new entries to storage. Each alarm
 * broadcasts to AlarmReceiver with the notification JSON, and showNotification posts it on the
 * task_alarms channel created by createNotificationChannel.
 */
package com.cyvazo.nakopishka.nakonoti

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.MessagingUnityPlayerActivity
import kotlinx.serialization.json.Json
import java.util.Calendar

class TaskNotificationHelper {

    companion object {
        const val CHANNEL_ID = "task_alarms"
        const val DATA_JSON = "my_notification_json"
        const val INCOMING_PUSH_DATA_DTO_KEY = "PushDataDto"

        /**
         * toInt keeps the low 32 bits of the id. For example, taskId 42 gives (42, "task_alarms"),
         * and posting another notification with the same pair replaces the one already shown.
         */
        private fun createNotificationId(taskId: Long): Pair<Int, String> = Pair(taskId.toInt(), CHANNEL_ID)

        private fun createPendingNotificationIntent(context: Context, notification: MyNotification): PendingIntent {
            // The cancel path rebuilds this same intent from the stored copy. AlarmManager.cancel
            // matches by request code and intent filter-equality (component, action, data), not by
            // extras.
            val alarmReceiverIntent = Intent(context, AlarmReceiver::class.java)
            alarmReceiverIntent.putExtra(DATA_JSON, notification.asJson())

            // From S onward a mutability flag is mandatory. FLAG_UPDATE_CURRENT replaces the extras
            // of a matching intent, as the request code ignores text and title.
            val pendingIntentFlags =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    PendingIntent.FLAG_UPDATE_CURRENT
                else
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

            // The request code comes from notification.hashCode(), so cancelling needs a stored
            // notification that yields the same hash as the one scheduled.
            return PendingIntent
                .getBroadcast(context, notification.hashCode(), alarmReceiverIntent, pendingIntentFlags)
        }

        /**
         * Only alarms whose notifications are still in storage can be found here. For example,
         * with tasks 1, 2 and 3 stored and [2] passed, storage keeps 1 and 3, and one alarm is
         * cancelled.
         */
        fun cancelNotificationsForTasksWithSpecificId(
            context: Context,
            alarmManager: AlarmManager,
            taskToCancelIds: List<Long>
        ) {
            Log.d("UnityNative", "starting cancel notifications with specific id. Task to cancel count = ${taskToCancelIds.size}")

            val notificationStorage = NotificationStorage(context)
            val scheduledNotifications = notificationStorage.loadActualNotifications()

            val notToCancel = scheduledNotifications.filter { !taskToCancelIds.contains(it.taskId) }
            // Storage is rewritten before the alarms are cancelled. Saving applies the staleness
            // and duplicate filter once more.
            notificationStorage.saveActualNotifications(notToCancel)

            val toCancel = scheduledNotifications.filter { taskToCancelIds.contains(it.taskId) }
            for (notification in toCancel) {
                val pendingIntent = createPendingNotificationIntent(context, notification)
                alarmManager.cancel(pendingIntent)
                Log.d("UnityNative", "canceled notification for task =${notification.taskId}")
            }

            Log.d("UnityNative", "Canceling is finished. Total canceled=${toCancel.size}. Non-canceled count=${notToCancel.size}")
        }

        /**
         * With IMPORTANCE_HIGH the notifications can appear as heads-up. Creating the channel
         * again with the same id does not reset an importance the user has changed.
         */
        fun createNotificationChannel(context: Context)
        {
            val channel = NotificationChannelCompat
                .Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Task Alarms")
                .setDescription("This channel is used for task's alarms")
                .setShowBadge(true)
                .setVibrationEnabled(true)
                .build()

            NotificationManagerCompat.from(context).createNotificationChannel(channel)
        }

        /**
         * Every exception in this method is caught and logged, so bad push data only produces a
         * log line and the caller never sees the error.
         */
        fun processOnReceiveDataMap(context: Context, alarmManager: AlarmManager, data: Map<String, String>) {
            try {
                if (!data.contains(INCOMING_PUSH_DATA_DTO_KEY)) {
                    Log.d("UnityNative", "data DOES NOT CONTAIN task notification info")
                    return
                }

                Log.d("UnityNative", "data contains task notification info")

                val json = data[INCOMING_PUSH_DATA_DTO_KEY]!!

                // The parser ignores unknown keys and runs in lenient mode, so extra or loosely
                // quoted fields in the sender's JSON do not make decoding fail.
                val unityDataSerializer = Json {
                    ignoreUnknownKeys = true
                    isLenient = true
                }
                val pushNotifications = unityDataSerializer
                    .decodeFromString<PushDataDto>(json)
                    .Notifications

                if (pushNotifications.isEmpty()) {
                    Log.d("UnityNative", "app notification list is empty, nothing to do")
                    return
                }

                // Arguments follow MyNotification's constructor order: text, title, task id, local
                // time in milliseconds.
                val notificationList = pushNotifications
                    .map { n ->
                        MyNotification(
                            n.NotificationText,
                            n.NotificationTitle,
                            n.TaskId,
                            n.longLocalTime
                        )
                    }


                // Scheduling runs before cancelling, so an entry that matches both filters is
                // scheduled and then cancelled again.
                val toSchedule = notificationList.filter { n -> n.forScheduling() }
                if (toSchedule.isNotEmpty()) {
                    scheduleNotifications(context, alarmManager, toSchedule)
                }

                val toCancel = notificationList.filter { n -> n.forCancel() }
                if (toCancel.isNotEmpty()) {
                    val taskIds = toCancel.map { it.taskId }
                    cancelNotificationsForTasksWithSpecificId(context, alarmManager, taskIds)
                }
            }
            catch(exception: Exception) {
                Log.e("UnityNative", "exception on handling push data: ${exception.message}")
            }
        }

        // called from unity side
        fun restoreNotifications(context: Context, pushDataDtoJson: String) {
            Log.d("UnityNative", "starting restore notification from Unity, json='$pushDataDtoJson'")

            try {
                // Failures here, such as a failed cast of the system service, are logged rather
                // than passed back to the Unity caller.
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                // The JSON is wrapped under the push key so it takes the same path as an incoming
                // push.
                processOnReceiveDataMap(
                    context,
                    alarmManager,
                    mapOf(Pair(INCOMING_PUSH_DATA_DTO_KEY, pushDataDtoJson))
                )
            }
            catch(ex: Exception) {
                Log.e("UnityNative", "exception on restoring from unity engine: ${ex.message}")
            }

            Log.d("UnityNative", "notification restoring is finished!")
        }

        fun scheduleNotifications(context: Context, alarmManager: AlarmManager, notificationsToSchedule: List<MyNotification>) {
            Log.d("UnityNative", "Starting schedule notifications. count=${notificationsToSchedule.size}")

            val toScheduleIds = notificationsToSchedule.map { n -> n.taskId }
            // Existing alarms and stored entries for these task ids are cleared first, so a
            // rescheduled task does not keep its old alarm.
            cancelNotificationsForTasksWithSpecificId(context, alarmManager, toScheduleIds)


            // Unlike storage, this filter has no grace window. For example, with now = 1000, an
            // entry at 999 is dropped and one at 1000 is scheduled.
            val now = Calendar.getInstance().timeInMillis
            val actualToScheduleNotifications = notificationsToSchedule
                .filter { n -> n.localTime >= now }

            if (actualToScheduleNotifications.isEmpty()) {
                Log.d("UnityNative", "actual to schedule list is empty, nothing to schedule")
                return
            }

            Log.d("UnityNative", "ready to schedule actual notifications, count=${actualToScheduleNotifications.size}")

            for(notification in actualToScheduleNotifications) {
                val pendingIntent = createPendingNotificationIntent(context, notification)
                // RTC_WAKEUP uses wall-clock milliseconds and wakes the device when the alarm
                // fires.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, notification.localTime, pendingIntent)
                Log.d("UnityNative", "scheduleNotification scheduled, n='$notification'")
            }

            val notificationStorage = NotificationStorage(context)
            // The storage is loaded after the cancel step above has removed these task ids, so
            // appending adds each task's new entry once.
            val scheduledNotifications = notificationStorage.loadActualNotifications().toMutableList()
            scheduledNotifications.addAll(actualToScheduleNotifications)
            notificationStorage.saveActualNotifications(scheduledNotifications)

            Log.d("UnityNative", "scheduling is finished, total scheduled count = ${actualToScheduleNotifications.size}")
        }

        fun showNotification(context: Context, taskNotification: MyNotification) {
            // CLEAR_TOP together with SINGLE_TOP brings an existing Unity activity instance to the
            // front instead of stacking a new one.
            val unityActivityIntent = Intent(context, MessagingUnityPlayerActivity::class.java)
            unityActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Every notification uses request code 0 with an identical intent, so they all share
            // one activity PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0 ,
                unityActivityIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )

            val activityOptions: ActivityOptions = ActivityOptions.makeBasic()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activityOptions
                    .setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
            }

            // BigTextStyle shows the full text when the notification is expanded, and auto-cancel
            // removes it once tapped.
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_calendar_month_24)
                .setStyle(NotificationCompat.BigTextStyle().bigText(taskNotification.text))
                .setContentTitle(taskNotification.title)
                .setContentText(taskNotification.text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            val notificationId = createNotificationId(taskNotification.taskId)

            val notificationManager = NotificationManagerCompat.from(context)
            // A SecurityException from notify is logged, and that notification is not shown.
            try {
                notificationManager.notify(notificationId.second, notificationId.first, notification)
            } catch (ex: SecurityException) {
                Log.e("UnityNative", "no permission for app, error=${ex.message}")
            }
        }
    }
}
