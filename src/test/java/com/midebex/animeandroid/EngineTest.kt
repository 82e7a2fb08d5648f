/*
 * Drives the MemoryEngine that EngineHub hands out after freshEngine against a live Target
 * process. Each test connects, sets region mode 0 and attaches by pid. It then exercises listing,
 * search, refine, paging, read and write, or freeze. Target's stdin commands change its one int,
 * and send returns the value the process then holds, so the engine's view can be checked against
 * the process itself.
 */
package com.midebex.animeandroid

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midebex.animeandroid.core.*
import com.midebex.animeandroid.core.SearchMode.*
import com.midebex.animeandroid.core.ValueType.DWORD
import com.midebex.animeandroid.core.ValueType.FLOAT
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The engine as the app reaches it (EngineHub), driving a real target process. */
@RunWith(AndroidJUnit4::class)
class EngineTest {
    // A freeze writes EngineHub.frozen, whose change Compose applies through a main-looper message;
    // left unrun when the test ends, it is dropped and later screens never get idle.
    @After fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private fun engine(helper: Boolean = true): MemoryEngine {
        freshEngine(helper)
        // connect must succeed before anything else, with lastError as the failure message; region
        // mode 0 is set on every fresh engine so each test scans alike.
        return EngineHub.engine(app).also { assertTrue(it.lastError, it.connect()); it.updateRegionMode(0) }
    }

    /**
     * Only the pid comes from the target; the other ProcInfo fields are fixed values.
     */
    private fun MemoryEngine.attach(t: Target) = attach(ProcInfo(t.pid, 0, "animetarget", null, "animetarget", null, false))

    /**
     * Addresses of the hits on page 0 with a page size of 100.
     */
    private fun MemoryEngine.addrs() = page(0, 100).map { it.addr }

    @Test fun connectsAsRootElseInProcess() {
        // Runs twice: with the helper the mode must be ROOT, and without it LOCAL with rootless
        // set; uid 0 is expected either way.
        for ((helper, mode) in listOf(true to EngineMode.ROOT, false to EngineMode.LOCAL)) Target().use { t ->
            val e = engine(helper)
            assertEquals(mode, e.mode)
            assertEquals(!helper, e.rootless)
            assertEquals(0, e.uid)
            assertTrue(e.attach(t))
        }
    }

    @Test fun listsProcessesAndRefusesDeadPid() {
        val e = engine()
        val t = Target()
        t.use { assertTrue(e.listProcesses().any { it.pid == t.pid }) }
        // Once use has closed the target its pid names no process, so attach must return false.
        assertFalse(e.attach(t))
    }

    @Test fun searchRefinePage() = Target().use { t ->
        val e = engine()
        assertTrue(e.attach(t))
        // The target starts holding 0x5A17C0DE, so an exact DWORD scan for that value finds at
        // least the target's own slot.
        assertTrue(e.search(ScanQuery(DWORD, EXACT, "${0x5A17C0DE}", "")) >= 1)
        t.send("set 777")
        // After set 777, refining on exactly 777 must leave one hit, the target's int.
        assertEquals(1, e.refine(EXACT, "777", ""))
        assertEquals(listOf(Hit(0, t.addr, DWORD, "777")), e.page(0, 10))
        // With one hit and a page size of 10, page 1 is empty.
        assertEquals(emptyList<Hit>(), e.page(1, 10))
    }

    @Test fun writeThenRead() = Target().use { t ->
        val e = engine()
        assertTrue(e.attach(t))
        assertTrue(e.write(t.addr, DWORD, "-12345"))
        assertEquals("-12345", e.read(t.addr, DWORD))
        // send returns the int now held, which proves the negative value reached the process as a
        // signed DWORD.
        assertEquals(-12345, t.send("get"))
        assertTrue(e.write(t.addr, FLOAT, "0.1")) // a float's text is read at float precision
        assertTrue(e.search(ScanQuery(FLOAT, EXACT, "0.1", "")) >= 1)
        assertTrue(t.addr in e.addrs())
    }

    @Test fun freezeHoldsUntilUnfrozen() = Target().use { t ->
        val e = engine()
        assertTrue(e.attach(t))
        // Freezes at 4242 with a 20 ms interval; the 200 ms sleep after set 1 leaves room for
        // several rewrites before the read.
        assertTrue(EngineHub.freeze(app, t.addr, DWORD, "4242", 20))
        t.send("set 1"); Thread.sleep(200)
        assertEquals(4242, t.send("get"))
        assertTrue(EngineHub.unfreeze(app, t.addr))
        // Unfreezing must also drop the address from EngineHub.frozen.
        assertFalse(t.addr in EngineHub.frozen)
        t.send("set 5"); Thread.sleep(100)
        // With no freeze running, the value just set stays.
        assertEquals(5, t.send("get"))
    }

    @Test fun fuzzyIncreasedFindsTheValue() = Target().use { t ->
        val e = engine()
        assertTrue(e.attach(t))
        // An unknown-value scan keeps every DWORD in the scanned regions, so more than 1000
        // candidates are expected.
        assertTrue(e.search(ScanQuery(DWORD, UNKNOWN, "", "")) > 1000)
        t.send("inc"); e.refine(INCREASED, "", "")
        e.refine(UNCHANGED, "", "") // against the last pass, not the first scan
        t.send("inc")
        val n = e.refine(INCREASED, "", "")
        // After inc, unchanged and inc again, 1 to 10 survivors are expected, and the target's
        // address must be among them.
        assertTrue("$n left", n in 1..10)
        assertTrue(t.addr in e.addrs())
    }

    @Test fun badValuesAnswerErr() = Target().use { t ->
        val e = engine()
        assertTrue(e.attach(t))
        // A non-numeric value makes write return false, with the engine's reply starting with ERR.
        assertFalse(e.write(t.addr, DWORD, "notanumber"))
        assertTrue(e.lastReply, e.lastReply.startsWith("ERR"))
        // A search value that does not parse yields -1 instead of a count.
        assertEquals(-1, e.search(ScanQuery(DWORD, EXACT, "12x", "")))
    }
}
