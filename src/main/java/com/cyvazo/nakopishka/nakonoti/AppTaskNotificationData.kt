package com.cyvazo.nakopishka.nakonoti

import kotlinx.serialization.Serializable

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
