/*
 * Checks AppViewModel's rules without touching the screens. A search needs a target and a refine
 * needs a search. Settings must reach the engine before the next scan and be sent again after a
 * reconnect. Paging stops at the capped hit count, a failed search keeps the last good results,
 * and a saved entry is replaced instead of duplicated. The helpers wait on view model state or on
 * the view model's coroutines, since engine calls run off the main thread.
 */
package com.midebex.animeandroid

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midebex.animeandroid.core.EngineHub
import com.midebex.animeandroid.core.SavedEntry
import com.midebex.animeandroid.core.ScanQuery
import com.midebex.animeandroid.core.SearchMode
import com.midebex.animeandroid.core.ValueType
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that scanning and the address book rest on, through the app's AppViewModel. */
@RunWith(AndroidJUnit4::class)
class ViewModelRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = closeApps()

    /**
     * Zero matches far more DWORDs than one page holds, which paging and the hit cap need.
     */
    private val zeros = ScanQuery(ValueType.DWORD, SearchMode.EXACT, "0", "")

    // Waits for this attach's own result: after a reconnect the old target is still shown.
    private fun AppViewModel.attach(t: Target) { var ok = false; selectPid(t.pid) { ok = it }; compose.waitFor { ok } }

    // A setting goes to the engine on its own coroutine; the next scan waits for it.
    private fun AppViewModel.settled() = compose.waitFor { viewModelScope.coroutineContext.job.children.none() }

    /**
     * fresh uses newSearch, otherwise startSearch; both return once scanning ends.
     */
    private fun AppViewModel.scan(q: ScanQuery, fresh: Boolean = true) {
        if (fresh) newSearch(q) else startSearch(q)
        compose.waitFor { !scanning }
    }

    @Test
    fun searchNeedsTargetAndRefineNeedsSearch() {
        freshEngine()
        val vm = compose.launchApp().second
        vm.startSearch(zeros)
        // With no target, startSearch only sets this status.
        assertEquals("Pick a process first", vm.statusText)
        Target().use { t ->
            vm.attach(t)
            vm.refine(SearchMode.EXACT, "0", "")
            // Refining before any search only sets this status.
            assertEquals("Run a search first", vm.statusText)
        }
    }

    @Test
    fun settingsReachEngineAndPagingStopsAtCount() {
        freshEngine()
        Target().use { t ->
            val vm = compose.launchApp().second
            vm.attach(t)
            vm.scan(zeros)
            val smart = vm.hitCount
            vm.updateRegionMode(1); vm.settled()
            vm.scan(zeros)
            // Region mode 1 must find more zeros than mode 0 found just before.
            assertTrue("full map ${vm.hitCount} > smart $smart", vm.hitCount > smart)
            vm.updateRegionMode(0)
            vm.updateMaxHits(450); vm.settled()
            vm.scan(zeros)
            // With max hits 450 the count is capped at 450, and the first page holds 200.
            assertEquals(450 to 200, vm.hitCount to vm.hits.size)
            vm.loadMore(); compose.waitFor { vm.hits.size == 400 }
            // Pages of 200 give 400, then the last 50 reach 450, after which Load more is gone.
            vm.loadMore(); compose.waitFor { vm.hits.size == 450 }
            compose.onNodeWithText("Load more", substring = true).assertDoesNotExist()
            // A failed search keeps the last good results on screen.
            val shown = vm.hits
            vm.scan(zeros.copy(v1 = "zz"), fresh = false)
            assertTrue(vm.statusText.startsWith("Search failed · ERR"))
            // The count, the hits and lastQuery all stay as the good zero scan left them.
            assertEquals(listOf(450, shown, zeros), listOf(vm.hitCount, vm.hits, vm.lastQuery))
            // A new helper starts with its own defaults: the settings go out again on connect.
            EngineHub.engine(app).disconnect()
            vm.connect()
            compose.waitFor { vm.rootState == RootState.GRANTED && !vm.loadingProcesses }
            vm.attach(t)
            vm.scan(zeros)
            // The 450 cap still holds after the reconnect.
            assertEquals(450, vm.hitCount)
        }
    }

    @Test
    fun savedEntriesReplaceByKeyAndBlankFreezeValueKeepsStored() {
        freshEngine()
        val vm = compose.launchApp().second
        val entry = SavedEntry("com.example.game", "Game", 0x1000, ValueType.DWORD, "hp", false, "5")
        vm.saveAddress(entry)
        // Same package, label and address with a different type and note replaces the first entry.
        vm.saveAddress(entry.copy(type = ValueType.WORD, note = "mp"))
        assertEquals(listOf("mp"), vm.saved.map { it.note })
        // A blank freeze value keeps the stored 5 while setting frozen.
        vm.setSavedFrozen(vm.saved.single(), true, " ")
        assertEquals(true to "5", vm.saved.single().let { it.frozen to it.freezeValue })
    }
}
