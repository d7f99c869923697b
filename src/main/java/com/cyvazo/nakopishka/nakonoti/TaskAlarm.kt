/*
 * Defines a composable that shows a "Hello" text for a given name, plus a design-time preview that
 * renders it inside AndroidNotificationsTheme.
 */
package com.cyvazo.nakopishka.nakonoti

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.cyvazo.nakopishka.nakonoti.ui.theme.AndroidNotificationsTheme

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    AndroidNotificationsTheme {
        Greeting("Android")
    }
}
