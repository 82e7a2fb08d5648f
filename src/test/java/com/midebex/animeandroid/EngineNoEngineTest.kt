/*
 * Checks that the engine and the app both report failure when freshEngine(helper = false) leaves
 * neither engine able to start. connect must return false with mode NONE, and its error must name
 * both the root and in-process attempts. The launched app must show its no-root and offline
 * states.
 */
package com.midebex.animeandroid

import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midebex.animeandroid.core.EngineHub
import com.midebex.animeandroid.core.EngineMode
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** No root helper and no JNI library on java.library.path: neither engine can start. */
@RunWith(AndroidJUnit4::class)
class EngineNoEngineTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun connectFailsNamingBothEngines() {
        freshEngine(helper = false)
        val e = EngineHub.engine(app)
        assertFalse(e.connect())
        assertEquals(EngineMode.NONE, e.mode)
        // lastError is also the assertion message, so a failure prints what each engine reported.
        assertTrue(e.lastError, "root:" in e.lastError && "in-process:" in e.lastError)
    }

    @Test fun appShowsEngineOffline() {
        freshEngine(helper = false)
        // launchApp returns the scenario first, and use closes that activity at the end because
        // this class never calls closeApps.
        compose.launchApp().first.use {
            compose.onNodeWithText("NO ROOT").assertIsDisplayed()
            compose.onNodeWithText("Retry").assertHasClickAction()
            // The offline banner is checked on the CONFIG screen, reached after the Retry control
            // is found clickable.
            compose.onNodeWithText("CONFIG").performClick()
            compose.onNodeWithText("ENGINE OFFLINE").assertIsDisplayed()
        }
    }
}
