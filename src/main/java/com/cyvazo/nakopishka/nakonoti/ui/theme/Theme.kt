/*
 * Wraps app content in the default MaterialTheme, with no custom colors, typography or shapes.
 */
package com.cyvazo.nakopishka.nakonoti.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AndroidNotificationsTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
