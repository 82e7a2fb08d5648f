/*
 * Drives the Apps, Scan, Saved and Config screens of MainActivity against Target processes the
 * tests start. node finds a node by text or content description and brings it into view. click,
 * type and shows all build on node. Each test starts from freshEngine and launchApp, then checks
 * both the screen and AppViewModel state. It waits with waitFor wherever engine work runs on other
 * threads, and uses send on the target to confirm that writes and freezes reached the process.
 */
package com.midebex.animeandroid

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midebex.animeandroid.core.EngineHub
import com.midebex.animeandroid.core.Prefs
import com.midebex.animeandroid.core.SavedEntry
import com.midebex.animeandroid.core.ValueType
import com.midebex.animeandroid.ui.formatAddr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The Apps, Scan, Saved and Config screens, driven from MainActivity against target processes the
 * tests start. No size qualifier: with one, Robolectric never idles a dialog holding a text field.
 */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    /**
     * An empty rule, since launchApp starts the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = closeApps()

    /** The node with [text] (or that content description), brought into view in its screen's list. */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Fetches the matches afresh on each call, since scrolling changes what is composed.
        fun found(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes()
        // Text is preferred; a content description is used only when no text matches and some
        // description does.
        val m = hasText(text, substring).let { if (found(it).isEmpty() && found(hasContentDescription(text)).isNotEmpty()) hasContentDescription(text) else it }
        // Off-screen rows are either not composed or clipped to nothing: scroll the screen's list to them.
        val list = hasScrollToNodeAction() and !hasAnyAncestor(hasScrollToNodeAction())
        // The screen's list is scrolled only when no match has a nonzero width and exactly one
        // outer list exists; otherwise which list to scroll is unclear.
        if (found(m).none { it.boundsInRoot.width > 0f } && found(list).size == 1) compose.onNode(list).performScrollToNode(m)
        // Any performScrollTo failure, such as a node with no scrollable parent, is ignored and
        // the node is returned as found.
        return compose.onNode(m).apply { runCatching { performScrollTo() } }
    }

    /**
     * Waits for idle after each click so the next lookup sees the recomposed screen.
     */
    private fun click(text: String, substring: Boolean = false) { node(text, substring).performClick(); compose.waitForIdle() }
    /**
     * Replaces the field's whole text instead of appending to it.
     */
    private fun type(label: String, text: String) { node(label).performTextReplacement(text) }
    private fun shows(text: String) {
        node(text, substring = true)
        // shows first tries to bring the text into view, then asserts that some node contains it
        // as a substring.
        assertTrue("\"$text\" not shown", compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty())
    }

    /** Attaches through the Apps tab's PID field, as a user reaches an unlisted process. */
    private fun attachByPid(vm: AppViewModel, pid: Int) {
        click("APPS"); type("PID", "$pid"); click("Attach")
        // Waits on this pid, so a target that was already attached does not end the wait.
        compose.waitFor { vm.target?.pid == pid }
    }

    /** Scrolls the chip row that holds [inside] until [wanted] is composed. */
    private fun scrollRow(inside: String, wanted: String) {
        // The row is the scrollable node with a direct child holding [inside], and [wanted] is
        // scrolled into composition within it.
        compose.onNode(hasScrollToNodeAction() and hasAnyChild(hasText(inside))).performScrollToNode(hasText(wanted))
    }

    /**
     * Returns only after vm.scanning turns false.
     */
    private fun search(vm: AppViewModel, button: String) { click(button); compose.waitFor { !vm.scanning } }

    @Test
    fun appsListSearchSystemRefreshAndAttach() {
        freshEngine()
        installApp("com.example.game", "Game")
        // Runs the target under the installed package's name so the app can label it Game.
        Target(name = "com.example.game").use { game ->
            val vm = compose.launchApp().second
            click("APPS")
            shows("PID ${game.pid} · com.example.game")
            // A process with no installed app shows in root mode only with system processes.
            Target().use { plain ->
                click("Refresh")
                compose.waitFor { !vm.loadingProcesses }
                // Without System, a process with no installed app must be missing from the
                // listing.
                assertFalse(vm.processes.any { it.pid == plain.pid })
                click("System")
                compose.waitFor { vm.processes.any { it.pid == plain.pid } }
            }
            // One started after the listing shows on Refresh.
            Target().use { late ->
                click("Refresh")
                compose.waitFor { vm.processes.any { it.pid == late.pid } }
            }
            // Mixed-case input: GAME must still narrow the list to rows labelled Game.
            type("Search label, name or package", "GAME")
            compose.waitFor { vm.filteredProcesses().all { it.label == "Game" } }
            // A target closed at once leaves a pid with no process behind it.
            val dead = Target().apply { close() }.pid
            type("PID", "$dead"); click("Attach")
            // The failed attach is reported through statusText.
            compose.waitFor { vm.statusText.startsWith("Attach failed") }
            // Tapping the game's row attaches to it.
            click("PID ${game.pid}", substring = true)
            compose.waitFor { vm.target?.pid == game.pid }
            shows("ANIME ANDROID")
            shows("PID ${game.pid} · com.example.game")
        }
    }

    @Test
    fun hostClonesAndAllInRootlessMode() {
        // Without the helper the app must come up ROOTLESS.
        freshEngine(helper = false)
        installApp("com.lbe.parallel.intl", "Parallel Space")
        installApp("com.example.game", "Game")
        // Host and clone packages run as two named targets at the same time.
        Target(name = "com.lbe.parallel.intl").use { host -> Target(name = "com.example.game").use { clone ->
            val vm = compose.launchApp().second
            assertEquals(RootState.ROOTLESS, vm.rootState)
            click("APPS")
            // Other runs on this machine may hold processes of the same names: check by package.
            click("HOST", substring = true)
            compose.waitFor { vm.filteredProcesses().map { it.pid }.contains(host.pid) }
            assertTrue(vm.filteredProcesses().all { it.packageName == "com.lbe.parallel.intl" })
            click("CLONES", substring = true)
            // The filter must accept any letter case here too.
            type("Search label, name or package", "gAmE")
            compose.waitFor { vm.filteredProcesses().map { it.pid }.contains(clone.pid) }
            assertTrue(vm.filteredProcesses().all { it.label == "Game" })
            type("Search label, name or package", "parallel")
            // Under CLONES, a search that matches only the host package leaves nothing.
            compose.waitFor { vm.filteredProcesses().isEmpty() }
            click("ALL", substring = true)
            // ALL brings the host back under the same search.
            compose.waitFor { vm.filteredProcesses().map { it.pid }.contains(host.pid) }
        } }
    }

    @Test
    fun scanSearchRefineRefreshLoadMoreAndReset() {
        freshEngine()
        Target().use { t ->
            val vm = compose.launchApp().second
            attachByPid(vm, t.pid)
            // 1511506142 is the target's initial 0x5A17C0DE in decimal.
            click("SCAN"); click("DWORD"); type("Value", "1511506142")
            search(vm, "Search")
            // Exactly one match, shown at the target's formatted address.
            shows("1 matches"); shows(formatAddr(t.addr))
            t.send("set 777"); type("Value", "777")
            // Next scan refines the current hits on the new value 777.
            search(vm, "Next scan")
            shows("1 left after refine")
            t.send("set 778"); click("Refresh")
            // Refresh rereads the hit, so it shows 778 without a new search.
            compose.waitFor { vm.hits.single().value == "778" }
            // Range lies off-screen in the mode chip row until the row is scrolled.
            scrollRow("Exact", "Range")
            // The target now holds 1511506140, inside the range 1511506139..1511506141 typed next.
            t.send("set 1511506140"); click("Range")
 type("From", "1511506139"); type("To", "1511506141")
            search(vm, "New")
            // Every hit must lie in the range, and one of them must be the target.
            assertTrue(vm.hits.all { it.value.toInt() in 1511506139..1511506141 } && vm.hits.any { it.addr == t.addr })
            click("Reset")
            compose.waitFor { vm.lastQuery == null }
            // Reset clears lastQuery and the status reads Search reset.
            shows("Search reset")
            // The XOR chip is reached by scrolling the row that holds AUTO.
            scrollRow("AUTO", "XOR")
            // XOR: the value is the stored int XOR the key.
            click("XOR"); type("From", "${1511506140 xor 0x55}"); type("To", "${1511506140 xor 0x55}"); type("Key", "85")
            search(vm, "Search")
            // The target's hit must show the value after XOR.
            assertTrue(vm.hits.any { it.addr == t.addr && it.value == "${1511506140 xor 0x55}" })
            click("Reset"); compose.waitFor { vm.lastQuery == null }
            type("From", "5"); click("Clear")
            // Clear must leave the From field empty.
            compose.onNodeWithText("From").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
            // Zero is everywhere: the first page, then Load more appends the next.
            click("DWORD"); scrollRow("Range", "Exact")
            click("Exact"); type("Value", "0")
            search(vm, "Search")
            // Zero matches far more than one page, so the first page shows 200 and Load more
            // brings it to 400.
            assertEquals(200, vm.hits.size)
            click("Load more", substring = true)
            compose.waitFor { vm.hits.size == 400 }
        }
    }

    @Test
    fun hitWriteFreezeCopyAndSave() {
        freshEngine()
        installApp("com.example.game", "Game")
        Target(name = "com.example.game").use { t ->
            val vm = compose.launchApp().second
            click("APPS"); click("PID ${t.pid}", substring = true); compose.waitFor { vm.target?.pid == t.pid }
            click("DWORD"); type("Value", "1511506142"); search(vm, "Search")
            // Tapping the hit's address opens its editor.
            click(formatAddr(t.addr))
            type("New value (DWORD)", "4242"); click("Write")
            compose.waitFor { vm.hits.single().value == "4242" }
            // The write reached the process: the target now holds 4242.
            assertEquals(4242, t.send("get"))
            click(formatAddr(t.addr)); type("New value (DWORD)", "99"); click("Freeze")
            // Freeze holds 99 and the button turns to Unfreeze.
            compose.waitFor { vm.frozen[t.addr] == true }
            shows("Unfreeze")
            t.send("set 1"); Thread.sleep(300)
            // 300 ms after set 1 the frozen value is back at 99.
            assertEquals(99, t.send("get"))
            click("Unfreeze")
            compose.waitFor { vm.frozen[t.addr] != true }
            shows("Freeze")
            click("Copy")
            val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copy puts the address on the clipboard as bare lowercase hex.
            assertEquals(t.addr.toString(16), clip.primaryClip!!.getItemAt(0).text.toString())
            type("Note (optional)", "coins"); click("Save")
            val e = vm.saved.single()
            // Save takes the package and label from the attached target and the note from the
            // field; single also checks that there is exactly one entry.
            assertEquals(listOf("com.example.game", "Game", "coins"), listOf(e.packageName, e.appLabel, e.note))
            assertEquals(t.addr, e.addr)
        }
    }

    @Test
    fun savedPersistWriteFreezeDeleteAndReapply() {
        freshEngine()
        installApp("com.example.game", "Game")
        Target(name = "com.example.game").use { t ->
            // Saved before this start, as by an earlier run: one entry frozen at 7.
            Prefs(app).saveSaved(listOf(SavedEntry("com.example.game", "Game", t.addr, ValueType.DWORD, "hp", true, "7")))
            val vm = compose.launchApp().second
            click("APPS"); click("PID ${t.pid}", substring = true)
            // Attaching re-applies the stored freeze, and the status ends with the count.
            compose.waitFor { vm.statusText.endsWith("1 freeze re-applied") }
            // The stored freeze value 7 reached the process.
            assertEquals(7, t.send("get"))
            // Tapping the note hp opens the saved entry.
            click("SAVED"); shows("FROZEN"); click("hp")
            click("Release")
            // Release stops the live freeze and clears the entry's frozen flag.
            compose.waitFor { vm.frozen[t.addr] != true && !vm.saved.single().frozen }
            compose.onNodeWithText("FROZEN").assertDoesNotExist()
            type("Value", "55"); type("Note", "health"); click("Write")
            // Write sets the value and stores the new note in one step.
            compose.waitFor { vm.saved.single().note == "health" }
            assertEquals(55, t.send("get"))
            // The entry is now found by its new note.
            click("health"); type("Value", "60"); click("Freeze")
            compose.waitFor { vm.frozen[t.addr] == true }
            shows("FROZEN")
            // Freezing from the Saved screen stores the new value in Prefs.
            assertEquals("60", Prefs(app).loadSaved().single().freezeValue)
            click("Delete")
            // Delete empties both the view model's list and the stored one.
            assertTrue(vm.saved.isEmpty() && Prefs(app).loadSaved().isEmpty())
        }
    }

    @Test
    fun configEngineCardSettingsDetachAndRelease() {
        freshEngine()
        Target().use { t ->
            val vm = compose.launchApp().second
            // With the helper present, the engine card shows ROOT ACTIVE.
            click("CONFIG"); shows("ROOT ACTIVE")
            click("RECHECK"); compose.waitFor { vm.rootState == RootState.GRANTED }
            click("Reconnect"); compose.waitFor { vm.rootState == RootState.GRANTED }
            click("Reload apps"); compose.waitFor { !vm.loadingProcesses }
            // Full map and 500 ms are expected to give region mode 1 and a freeze interval of 500,
            // checked in Prefs below.
            click("Full map"); click("500 ms")
            // The max results slider is found by its range end of 5,000,000 and set to 300,000
            // through SetProgress.
            compose.onNode(SemanticsMatcher("max results") {
                it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 5_000_000f
            }).performSemanticsAction(SemanticsActions.SetProgress) { it(300_000f) }
            val prefs = Prefs(app)
            assertEquals(listOf(1, 500, 300_000), listOf(prefs.regionMode, prefs.freezeInterval, prefs.maxHits))
            attachByPid(vm, t.pid)
            // A 500 ms freeze holds the value, rewriting it only every half second.
            vm.toggleFreeze(t.addr, ValueType.DWORD, "31")
            compose.waitFor { vm.frozen[t.addr] == true }
            // set returns 2 at once, before the next 500 ms rewrite.
            assertEquals(2, t.send("set 2"))
            Thread.sleep(800)
            // 800 ms covers at least one rewrite, so 31 is back.
            assertEquals(31, t.send("get"))
            click("CONFIG"); click("Release freezes")
            // Release freezes must empty vm.frozen.
            compose.waitFor { vm.frozen.isEmpty() }
            vm.toggleFreeze(t.addr, ValueType.DWORD, "32")
            compose.waitFor { vm.frozen[t.addr] == true }
            click("Detach")
            // Detach clears both the target and every freeze.
            compose.waitFor { vm.target == null && vm.frozen.isEmpty() }
            shows("No target attached")
            t.send("set 3"); Thread.sleep(300)
            // With the freeze gone, 3 stays, and the engine reports it is no longer attached.
            assertEquals(3, t.send("get"))
            assertFalse(EngineHub.engine(app).attached)
        }
    }
}
