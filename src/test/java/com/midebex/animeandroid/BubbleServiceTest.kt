package com.midebex.animeandroid

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewRootImpl
import android.view.WindowManager
import android.widget.ImageView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midebex.animeandroid.core.Prefs
import com.midebex.animeandroid.overlay.BubbleService
import java.time.Duration
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The bubble as Config starts, restyles and stops it. */
@RunWith(AndroidJUnit4::class)
class BubbleServiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = closeApps()

    private fun bubble(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .singleOrNull { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun touch(v: View, action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)
        .also { assertEquals(x, it.rawX); v.dispatchTouchEvent(it) }

    private fun cls(i: Intent?) = i!!.component!!.className

    @Test
    fun startTapDragRestyleLongPressStop() {
        freshEngine()
        ShadowSettings.setCanDrawOverlays(true)
        Prefs(app).apply { bubbleFracX = 0.25f; bubbleFracY = 0.5f; bubbleOpacity = 60 }
        compose.launchApp()
        compose.onNodeWithText("CONFIG").performClick()
        compose.onNodeWithText("Start overlay").performScrollTo().performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(BubbleService::class.java.name, cls(started))
        val service = Robolectric.buildService(BubbleService::class.java, started).create()
        val v = bubble()!!
        val p = (v.parent as ViewRootImpl).mWindowAttributes // what the window manager holds
        val dm = app.resources.displayMetrics
        val spanX = dm.widthPixels - (56 * dm.density).toInt()
        val spanY = dm.heightPixels - (56 * dm.density).toInt()
        val x0 = (0.25f * spanX).toInt()
        val y0 = (0.5f * spanY).toInt()
        assertEquals(listOf(x0, y0, 60), listOf(p.x, p.y, (v.alpha * 100).toInt()))
        assertEquals(R.drawable.ic_bubble, shadowOf((v as ImageView).drawable).createdFromResId)

        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        assertEquals(0.4f, v.alpha, 0.001f)

        shadowOf(app).clearNextStartedActivities()
        touch(v, MotionEvent.ACTION_DOWN, 5f, 5f); touch(v, MotionEvent.ACTION_UP, 5f, 5f)
        assertEquals(MainActivity::class.java.name, cls(shadowOf(app).nextStartedActivity))

        touch(v, MotionEvent.ACTION_DOWN, 5f, 5f); touch(v, MotionEvent.ACTION_MOVE, 65f, 45f)
        assertEquals(1f, v.alpha)
        touch(v, MotionEvent.ACTION_UP, 65f, 45f)
        assertEquals(listOf(x0 + 60, y0 + 40), listOf(p.x, p.y))
        assertEquals(listOf(p.x.toFloat() / spanX, p.y.toFloat() / spanY), Prefs(app).run { listOf(bubbleFracX, bubbleFracY) })
        assertNull(shadowOf(app).nextStartedActivity)

        touch(v, MotionEvent.ACTION_DOWN, 5f, 5f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        compose.onNodeWithText("Stop").performClick()
        assertEquals(BubbleService::class.java.name, cls(shadowOf(app).nextStoppedService))
        service.destroy()
        assertNull(bubble())

        ShadowSettings.setCanDrawOverlays(false)
        Robolectric.buildService(BubbleService::class.java).create()
        assertNull(bubble())
    }
}
