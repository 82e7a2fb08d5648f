package com.midebex.animeandroid

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README: `mvn test-compile surefire:test@default-test -Dtest=AppLauncher`), not
 * a test: starts MainActivity from the manifest under Robolectric, its host here, with the engine
 * stand-in from target/native, lets the engine connect, then prints each tab's text and saves each
 * tab as target/tab-<name>.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        freshEngine(helper = System.getProperty("helper") != "off")
        compose.launchApp().first.use { scenario ->
            for (tab in listOf("SCAN", "APPS", "SAVED", "CONFIG")) {
                compose.onNodeWithText(tab).performClick()
                compose.waitForIdle()
                println("===== $tab =====")
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(shot))
                    File("target/tab-${tab.lowercase()}.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
