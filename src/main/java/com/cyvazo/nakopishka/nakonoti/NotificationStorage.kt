/*
 * Keeps the list of scheduled notifications as one JSON string in private SharedPreferences and
 * removes stale and duplicate entries on both load and save. Loading decodes the stored string and
 * returns an empty list when the data is missing or malformed. Saving runs the same filter and
 * then replaces everything in the preferences file with the new list. As of each save, the stored
 * list holds only entries that are in the future or at most two minutes overdue.
 */
package com.cyvazo.nakopishka.nakonoti

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.util.Calendar
import kotlin.time.Duration.Companion.minutes

class NotificationStorage(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)

    private fun getOnlyActualNotifications(list: List<MyNotification>): List<MyNotification> {
        val actualNotifications = list
            .filter {
                // A positive difference means the notification is still ahead; the clock is read
                // again for each element.
                val timeDiff = (it.localTime - Calendar.getInstance().timeInMillis)
                // Overdue entries are kept within the grace window. For example, one due 90000 ms
                // ago gives -90000, and 90000 <= 120000, so it stays; one due 150000 ms ago is
                // dropped.
                timeDiff > 0 ||
                        (timeDiff <= 0 && -timeDiff <= TIME_WHEN_NOTIFICATION_STILL_ACTUAL_MILLISECONDS) }

        val uniqueKeys = HashSet<Long>()
        val resultList = ArrayList<MyNotification>()
        for (notification in actualNotifications)
        {
            // The key is taskId xor localTime. The first entry with a given key is kept, and later
            // entries with the same key are skipped, so input order decides which one survives.
            if (uniqueKeys.add(notification.taskId.xor(notification.localTime)))
            {
                resultList.add(notification)
            }
        }

        return resultList
    }

    @Suppress("KotlinConstantConditions")
    fun loadActualNotifications(): List<MyNotification> {
        // A missing key yields the default string. Any SerializationException or
        // IllegalArgumentException during decoding returns an empty list, while every other
        // exception is rethrown.
        val jsonFromPref = sharedPreferences.getString(PREF_KEY_LIST_JSON, "")
        try {
            val list = Json.Default
                .decodeFromString<List<MyNotification>>(jsonFromPref!!)

            return getOnlyActualNotifications(list)
        } catch (ex: Exception) {
            when(ex) {
                is SerializationException,
                is IllegalArgumentException -> {
                    return listOf()
                }

                else -> throw ex
            }
        }
    }

    fun saveActualNotifications(listToSave: List<MyNotification>) {
        val actualNotifications = getOnlyActualNotifications(listToSave)

        val json = Json.Default.encodeToString(actualNotifications)
        // clear() removes every key in this preferences file, so after the put the file holds only
        // the list. apply() commits in memory at once and writes to disk in the background.
        sharedPreferences.edit()
            .clear()
            .putString(PREF_KEY_LIST_JSON, json)
            .apply()
    }

    companion object {
        /**
         * This is the grace period of 120000 ms during which an overdue notification still counts
         * as actual.
         */
        private val TIME_WHEN_NOTIFICATION_STILL_ACTUAL_MILLISECONDS = 2.minutes.inWholeMilliseconds
        private const val PREF_FILE_NAME = "scheduled_notification_list.data"
        private const val PREF_KEY_LIST_JSON = "notifications_list_json"
    }
}
