/*
 * Drives reminder scheduling end to end under Robolectric. JSON payloads go through
 * TaskNotificationHelper, which sets alarms on the AlarmManager and saves the reminders in
 * NotificationStorage. The tests then read back the shadow alarm list and the stored list. Each
 * alarm's PendingIntent carries its reminder as JSON under DATA_JSON, which is how alarms are
 * mapped back to task ids. Broadcasts and fired alarms reach their receivers only after the main
 * looper is idled, so every check that depends on a receiver idles it first.
 */
package com.cyvazo.nakopishka.nakonoti

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.MessagingUnityPlayerActivity
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class TaskRemindersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * A getter, not a stored value, so each read sees the alarms as they are at that moment.
     */
    private val alarms get() = shadowOf(alarmManager).scheduledAlarms
    /**
     * Decodes each alarm's saved intent extra back to a task id; the !! fails the test if an alarm
     * lacks the extra, and sorting makes the order of scheduling irrelevant.
     */
    private val alarmTasks get() = alarms.map { alarm ->
        val extra = shadowOf(alarm.operation).savedIntent.getStringExtra(TaskNotificationHelper.DATA_JSON)!!
        Json.decodeFromString<MyNotification>(extra).taskId
    }.sorted()
    /**
     * A fresh NotificationStorage reads only what was persisted, so this reflects saved state
     * rather than anything cached in memory.
     */
    private val storedTasks get() = NotificationStorage(context).loadActualNotifications().map { it.taskId }.sorted()

    /**
     * Title, text and time are pasted in without escaping, so they must not contain quotes; the
     * default time lies in the future so the entry is not skipped as past.
     */
    private fun entry(taskId: Long, title: String, text: String, time: String = "2030-01-01 09:00:00") =
        """{"TaskId":$taskId,"NotificationTitle":"$title","NotificationText":"$text","Time":"$time"}"""

    /**
     * With no entries this gives an empty Notifications array, which one test uses as an input.
     */
    private fun payload(vararg entries: String) = """{"Notifications":[${entries.joinToString(",")}]}"""

    private fun push(vararg entries: String) = TaskNotificationHelper.processOnReceiveDataMap(
        context, alarmManager, mapOf(TaskNotificationHelper.INCOMING_PUSH_DATA_DTO_KEY to payload(*entries)))

    /**
     * Replacing the space with T turns "2030-01-01 09:00:00" into ISO form for
     * LocalDateTime.parse, read in the system default zone as the alarms are expected to be.
     */
    private fun millis(time: String) =
        LocalDateTime.parse(time.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unityPayloadSchedulesExactAlarmsAtTheirTimesAndStoresThem() {
        // Goes through restoreNotifications, the entry point the Unity side calls, rather than the
        // push data map.
        TaskNotificationHelper.restoreNotifications(context, payload(
            entry(7, "Water", "The plants", "2030-01-01 09:00:00"), entry(8, "Call", "Mom", "2031-02-03 18:30:00")))

        assertEquals(listOf(millis("2030-01-01 09:00:00"), millis("2031-02-03 18:30:00")), alarms.map { it.triggerAtTime }.sorted())
        assertTrue(alarms.all { it.type == AlarmManager.RTC_WAKEUP && it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
        assertEquals(listOf(7L, 8L), storedTasks)
    }

    @Test
    fun everyCancelEntryCancelsItsTask() {
        push(entry(11, "A", "a"), entry(22, "B", "b"), entry(33, "C", "c"))
        // Entries whose title and text are both empty cancel their task; 33 is not named, so it
        // keeps both its alarm and its stored entry.
        push(entry(11, "", ""), entry(22, "", ""))

        assertEquals(listOf(33L), alarmTasks)
        assertEquals(listOf(33L), storedTasks)
    }

    @Test
    fun cancellingTheLastStoredReminderLeavesNothingToRestoreAfterBoot() {
        push(entry(22, "B", "b"))
        push(entry(22, "", ""))
        // Boot would reschedule whatever is still stored, so no alarms afterwards shows that the
        // cancel also removed task 22 from storage.
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        assertTrue(alarms.isEmpty())
    }

    @Test
    fun missingKeyBadJsonEmptyListOrOneBlankFieldScheduleNothing() {
        // Four inputs that must all be ignored: a map without the expected key, text that is not
        // JSON, an empty list, and entries with only one non-blank field (" " counts as blank).
        TaskNotificationHelper.processOnReceiveDataMap(context, alarmManager, mapOf("other" to payload(entry(7, "A", "B"))))
        TaskNotificationHelper.processOnReceiveDataMap(context, alarmManager, mapOf(TaskNotificationHelper.INCOMING_PUSH_DATA_DTO_KEY to "not json"))
        push()
        push(entry(7, "", "Text only"), entry(8, "Title only", " "))

        assertTrue(alarms.isEmpty())
        assertEquals(listOf<Long>(), storedTasks)
    }

    @Test
    fun firedAlarmPostsTheNotificationAndAnIntentWithoutDataPostsNothing() {
        push(entry(7, "Water", "The fern"))
        // The same task id pushed twice replaces the first alarm, so single() below succeeds and
        // the notification shows the newer text.
        push(entry(7, "Water", "The plants"))
        shadowOf(alarmManager).fireAlarm(alarms.single())
        shadowOf(Looper.getMainLooper()).idle()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is looked up with CHANNEL_ID as its tag and the task id 7 as its id.
        val posted = shadowOf(notificationManager).getNotification(TaskNotificationHelper.CHANNEL_ID, 7)
        assertEquals("task_alarms", notificationManager.getNotificationChannel(posted.channelId).id)
        assertEquals("Water", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("The plants", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.baseline_calendar_month_24, posted.smallIcon.resId)
        assertEquals(MessagingUnityPlayerActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // An intent with no DATA_JSON extra; the count stays at the one notification already
        // posted.
        broadcast(Intent(context, AlarmReceiver::class.java))
        assertEquals(1, shadowOf(notificationManager).size())
    }

    @Test
    fun bootCompletedSchedulesTheStoredAlarmsAgainAndOtherActionsDoNothing() {
        push(entry(7, "Water", "The plants"))
        // Removing the alarms while storage still holds task 7 leaves a reboot broadcast as the
        // only thing that can bring them back.
        alarms.forEach { alarmManager.cancel(it.operation!!) }

        // REBOOT is sent straight to the receiver class, yet it must schedule nothing; only
        // BOOT_COMPLETED below restores.
        broadcast(Intent(Intent.ACTION_REBOOT).setClass(context, BootAlarmRestoreReceiver::class.java))
        assertTrue(alarms.isEmpty())
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf(7L), alarmTasks)
    }

    /** A device on which the user has not allowed exact alarms. */
    @Implements(AlarmManager::class)
    class ExactAlarmsDenied : ShadowAlarmManager() {
        /**
         * Every exact-alarm request throws, as on a device where exact alarms are not permitted.
         */
        @Implementation
        override fun setExact(type: Int, triggerAtTime: Long, operation: PendingIntent) =
            throw SecurityException("exact alarms not allowed")
    }

    @Test
    @Config(shadows = [ExactAlarmsDenied::class])
    fun bootWithoutExactAlarmPermissionKeepsTheStoredReminders() {
        // Saved directly, with no alarm set, so only the boot receiver tries to schedule it.
        NotificationStorage(context).saveActualNotifications(listOf(MyNotification("The plants", "Water", 7, millis("2030-01-01 09:00:00"))))
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        // The SecurityException must not make the receiver delete the stored reminder.
        assertEquals(listOf(7L), storedTasks)
    }

    @Test
    fun reschedulingReplacesTheAlarmAndPastTimesAreSkipped() {
        push(entry(7, "Water", "The plants", "2030-01-01 09:00:00"), entry(8, "Call", "Mom"))
        // Task 7 moves a day later, task 9 lies in the past and is neither scheduled nor stored,
        // and task 8 from the first push is untouched.
        push(entry(7, "Water", "The plants", "2030-01-02 09:00:00"), entry(9, "Old", "Past", "2020-01-01 09:00:00"))

        assertEquals(listOf(7L, 8L), alarmTasks)
        // Two alarms whose latest time is the new 2030-01-02 show that 7's old alarm was replaced
        // rather than added.
        assertEquals(millis("2030-01-02 09:00:00"), alarms.maxOf { it.triggerAtTime })
        assertEquals(listOf(7L, 8L), storedTasks)
    }

    @Test
    fun storageKeepsUpToTwoMinutesOverdueCollapsesDuplicatesAndDropsUndecodableData() {
        // 90 000 ms overdue is within the two-minute window and is kept; 150 000 ms overdue is
        // dropped, and the duplicate copy collapses to one entry.
        val now = System.currentTimeMillis()
        val kept = MyNotification("Text", "Title", 1, now - 90_000)
        NotificationStorage(context).saveActualNotifications(listOf(kept, kept.copy(), MyNotification("b", "B", 2, now - 150_000)))
        assertEquals(listOf(kept), NotificationStorage(context).loadActualNotifications())

        // Writes corrupt JSON under the same preferences file and key the storage reads, so
        // loading must yield an empty list instead of throwing.
        context.getSharedPreferences("scheduled_notification_list.data", Context.MODE_PRIVATE).edit()
            .putString("notifications_list_json", "{broken").commit()
        assertTrue(NotificationStorage(context).loadActualNotifications().isEmpty())
    }
}
