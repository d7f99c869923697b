/*
 * Serializable notification record that encodes itself to JSON, hashes from taskId and localTime,
 * and prints in a readable form.
 */
package com.cyvazo.nakopishka.nakonoti

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Date

@Serializable
data class MyNotification(
    val text: String,
    val title: String,
    val taskId: Long,
    val localTime: Long
) {
    fun asJson() = Json.encodeToString(this)

    /**
     * If only one of title and text is blank, neither forCancel nor forScheduling holds.
     */
    fun forCancel() = title.isBlank() && text.isBlank()
    fun forScheduling() = title.isNotBlank() && text.isNotBlank()

    override fun hashCode(): Int {
        return taskId.xor(localTime).toInt()
    }

    override fun toString(): String {
        return "#$taskId - $text @ ${Date(localTime)} | $title"
    }
}
