package com.cyvazo.nakopishka.nakonoti

import kotlinx.serialization.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

/** Parses the payload's local Time strings in the device's time zone. */
val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

@Serializable
data class AppTaskNotificationData(
    val TaskId: Long,
    val NotificationText: String = "",
    val NotificationTitle: String = "",
    val Time: String = ""
){
    /**
     * Throws if Time can't be parsed; it is re-parsed on each read.
     */
    val longLocalTime get() = simpleDateFormat.parse(Time)!!.time
}
