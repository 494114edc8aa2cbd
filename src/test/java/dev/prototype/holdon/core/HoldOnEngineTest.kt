/*
 * The engine's rules: frame drops, hold to lock, translation answers, pinning and geometry changes,
 * on a hand-turned clock and a translator that answers when told.
 */
package dev.prototype.holdon.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HoldOnEngineTest {
    /**
     * now is the clock the engine reads, turned by hand.
     */
    private var now = 0L
    /**
     * Each translate call is kept together with its callback, so a test can answer it later, out
     * of order, or never.
     */
    private val asked = ArrayList<Pair<String, (TranslationResult) -> Unit>>()
    /**
     * setViewport moves the epoch from 0 to 1 and puts the reticle at (50, 50), which is inside
     * centre but not inside aside.
     */
    private val engine = HoldOnEngine(
        object : MonoClock { override fun nowNs() = now },
        object : TextTranslator {
            override fun translate(text: String, onResult: (TranslationResult) -> Unit) { asked += text to onResult }
        },
    ).apply { setViewport(100f, 100f) }

    private val centre = FRect(40f, 40f, 60f, 60f)
    private val aside = FRect(0f, 0f, 10f, 10f)

    /** A frame 100 ms after the last, with the given texts at the centre and aside. */
    private fun frame(atCentre: String?, aside: String? = null, epoch: Int = engine.epoch) {
        // Moving now forward by 100 ms puts each frame's capture time after the last one, so no
        // frame is dropped as out of order.
        now += 100_000_000L
        val blocks = listOfNotNull(atCentre?.let { DetectedBlock(it, centre) }, aside?.let { DetectedBlock(it, this.aside) })
        engine.onFrame(BlockFrame(0, now, epoch, blocks))
    }

    /**
     * With ten frames, the first starts the candidate, the ninth (800 ms later) reaches HOLD_NS
     * and locks, and the tenth finds the lock already under the reticle.
     */
    private fun hold(text: String) = repeat(10) { frame(text) }

    private val lock get() = engine.hud().lock

    @Test
    fun dropsFramesOfAnOldEpochOrOutOfOrder() {
        frame("出口")
        frame("出口", epoch = engine.epoch - 1)
        // A capture time of 1 ns comes before the first frame's 100 ms, so this frame counts as
        // out of order.
        engine.onFrame(BlockFrame(0, 1L, engine.epoch, emptyList())) // before the first
        assertEquals(1, engine.framesAccepted)
        assertEquals(1, engine.droppedWrongEpoch)
        assertEquals(1, engine.droppedOutOfOrder)
    }

    @Test
    fun holdLocksAndTranslatesIgnoringStaleAnswersAndCaching() {
        frame("出口")
        assertEquals("Hold: 出口", engine.hud().hint)
        hold("出口")
        assertEquals(TStatus.PENDING, lock!!.status)
        val stale = asked.single().second
        // Twenty empty frames span 2 s, which exceeds RELEASE_NS (1.5 s) since the lock was last
        // seen, so the unpinned lock is released.
        repeat(20) { frame(null) } // lost for over 1.5 s: released
        assertNull(lock)
        hold("出口")
        // The first request's id is now older than requestId, so its answer counts as stale and
        // leaves the new lock unchanged.
        stale(TranslationResult.Ok("old"))
        assertEquals(1, engine.ignoredStaleTranslations)
        asked.last().second(TranslationResult.Ok("Exit"))
        assertEquals("Exit", lock!!.english)
        repeat(20) { frame(null) }
        // The third hold finds Exit in the cache. The lock is READY at once, and the request count
        // stays at 2.
        hold("出口")
        assertEquals(1, engine.cacheHits)
        assertEquals(TStatus.READY, lock!!.status)
        assertEquals(2, engine.translationRequests)
    }

    @Test
    fun modelMissingAsksAgainWhenTheModelIsReady() {
        hold("駅")
        // A transient failure sets MODEL_MISSING, and nothing is cached.
        asked.single().second(TranslationResult.Failed(transient = true, detail = "model not downloaded"))
        assertEquals(TStatus.MODEL_MISSING, lock!!.status)
        // With nothing cached, onModelReady sends a second request to the translator.
        engine.onModelReady()
        asked.last().second(TranslationResult.Ok("Station"))
        assertEquals(2, asked.size)
        assertEquals(TStatus.READY, lock!!.status)
    }

    @Test
    fun pinnedLockIsKeptWithItsBoxHiddenAndIgnoresOtherText() {
        hold("出口")
        engine.togglePin()
        // Once pinned, the lock stays through 3 s without 出口 in view, and 東京駅 never becomes a
        // candidate.
        repeat(30) { frame("東京駅") }
        assertEquals("出口", lock!!.japanese)
        assertFalse(lock!!.boxVisible)
        // The lock takes the box of its text wherever that text appears in the frame, not only
        // under the reticle.
        frame(null, aside = "出口")
        assertEquals(aside, lock!!.box)
        assertTrue(lock!!.boxVisible)
    }

    @Test
    fun geometryChangeHidesTheBoxAndResetStartsAfresh() {
        hold("出口")
        val epoch = engine.epoch
        // The new width bumps the epoch and hides the lock's box. The reticle radius is 8% of the
        // shorter side: 100 × 0.08 = 8.
        engine.setViewport(200f, 100f)
        assertEquals(epoch + 1, engine.epoch)
        assertFalse(lock!!.boxVisible)
        assertEquals(8f, engine.hud().reticleR)
        // reset clears the lock and counters and bumps the epoch again. Frames built with the
        // current engine.epoch are accepted afterwards.
        engine.reset()
        assertEquals(epoch + 2, engine.epoch)
        assertNull(lock)
        assertEquals(0, engine.framesAccepted)
        frame("出口")
        assertEquals(1, engine.framesAccepted)
    }
}
