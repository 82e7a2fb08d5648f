/*
 * Checks that an exact DWORD scan of this JVM finds the marker an open ProbeActivity holds. The
 * probe is first checked to show its pid, uid and marker. The app is then started on a fresh
 * engine and attached to the current process by typing its pid, and the search runs through the
 * UI. The count shown after the RESULTS label must reach 1024.
 */
package com.midebex.animeandroid

import android.os.Process
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midebex.animeandroid.probe.ProbeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The probe, open, is found by an Exact DWORD scan of the process that holds it (this JVM). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h860dp")
class ProbeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Closes every activity launchApp started, so Compose can idle in later tests.
     */
    @After fun close() = closeApps()

    @Test
    fun scanFindsProbeMarker() {
        ActivityScenario.launch(ProbeActivity::class.java).use { probe -> // open through the scan
            probe.onActivity { assertEquals("PROBE\npid=${Process.myPid()}\nuid=${Process.myUid()}\nmarker=0x1337C0DE",
                (shadowOf(it).contentView as TextView).text.toString()) }
            // The engine is reset while the probe stays open, before MainActivity starts.
            freshEngine()
            val (_, vm) = compose.launchApp()
            compose.onNodeWithText("APPS").performClick()
            // ProcessHandle supplies this JVM's pid for the Apps tab's PID field.
            compose.onNodeWithText("PID").performTextInput(ProcessHandle.current().pid().toString())
            compose.onNodeWithText("Attach").performClick()
            // Waits until the attach has set a target before picking the type and value.
            compose.waitFor { vm.target != null }
            compose.onNodeWithText("DWORD").performClick()
            // 322420958 is the marker 0x1337C0DE written in decimal.
            compose.onNodeWithText("Value").performTextInput("322420958")
            compose.onNodeWithText("Search").performClick()
            compose.waitFor { !vm.scanning }
            val shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            // In layout order the count is the text right after RESULTS; commas are stripped
            // before parsing.
            val count = shown[shown.indexOf("RESULTS") + 1]
            println("result count shown: $count")
            assertTrue(count.replace(",", "").toInt() >= 1024)
        }
    }
}
