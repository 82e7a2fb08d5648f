package com.midebex.animeandroid

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** MainActivity opens the shell, the engine connects, the bottom bar and back switch tabs. */
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = closeApps()

    @Test
    fun startConnectsAndSwitchesTabs() {
        freshEngine()
        compose.launchApp()
        compose.onNodeWithText("ANIME ANDROID").assertExists()
        compose.onNodeWithText("ROOT").assertExists()
        compose.onNodeWithText("CONFIG").performClick()
        // The helper runs through su, so as root.
        compose.onNodeWithText("helper online · uid 0").assertExists()
        compose.onNodeWithText("APPS").performClick()
        compose.onNodeWithText("PROCESSES").assertExists()
        compose.onNodeWithText("ANIME ANDROID").assertDoesNotExist()
        pressBack()
        compose.onNodeWithText("ANIME ANDROID").assertExists()
    }
}
