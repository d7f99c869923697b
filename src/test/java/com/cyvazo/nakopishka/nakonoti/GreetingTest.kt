/*
 * Renders Greeting with the name "Ann" inside a Compose test rule and checks that the exact text
 * "Hello Ann!" is shown, so any change to the greeting wording breaks it.
 */
package com.cyvazo.nakopishka.nakonoti

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test

class GreetingTest {
    @get:Rule
    val composeRule = createComposeRule()

    @Test
    fun greetingShowsHelloAndTheName() {
        composeRule.setContent { Greeting("Ann") }
        composeRule.onNodeWithText("Hello Ann!").assertIsDisplayed()
    }
}
