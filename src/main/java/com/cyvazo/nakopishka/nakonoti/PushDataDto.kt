/*
 * Serializable wrapper for the push or Unity JSON whose Notifications array
 * processOnReceiveDataMap decodes.
 */
package com.cyvazo.nakopishka.nakonoti

import kotlinx.serialization.Serializable

@Serializable
data class PushDataDto(
    val Notifications: Array<AppTaskNotificationData>
)
