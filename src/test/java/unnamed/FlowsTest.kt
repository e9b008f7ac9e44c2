/*
 * Checks the coroutine helpers against a no-op collector. handleError must run the handler with
 * the collector as receiver and link the causes correctly. runGuarded must hold its owner's mutex
 * while the block runs and release it even after a throw. runGuardedBlock must pass each value to
 * the sink with an index starting at 0, while the mutex is held.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowsTest {
    private val collector = FlowCollector<Any?> { }

    @Test
    fun handleErrorRunsTheHandlerAndAttachesADistinctCause() = runBlocking {
        val cause = IllegalStateException("cause")
        var seen: Pair<FlowCollector<Any?>, Throwable?>? = null
        CoroutineErrorHandler.handleError(collector, { t -> seen = this to t }, cause)
        assertEquals(collector to cause, seen)

        val thrown = RuntimeException("handler")
        // When the handler throws an exception other than the cause, that exception propagates and
        // carries the cause as its only suppressed exception.
        val rethrown = runCatching { CoroutineErrorHandler.handleError(collector, { throw thrown }, cause) }
        assertSame(thrown, rethrown.exceptionOrNull())
        assertSame(cause, thrown.suppressed.single())

        // When the handler rethrows the cause itself, nothing is added to its suppressed list,
        // which also avoids Throwable.addSuppressed's rejection of self-suppression.
        val same = runCatching { CoroutineErrorHandler.handleError(collector, { throw it!! }, cause) }
        assertSame(cause, same.exceptionOrNull())
        assertEquals(0, cause.suppressed.size)
    }

    @Test
    fun runGuardedHoldsTheMutexAndFreesItAfterAThrow() = runBlocking {
        val owner = MutexOwner()
        var held = false
        owner.runGuarded(this) { held = owner.mutex.isLocked }
        assertTrue(held)
        assertThrows(IllegalStateException::class.java) {
            // The inner runBlocking is needed because assertThrows takes a plain, non-suspending
            // block.
            runBlocking { owner.runGuarded(this) { throw IllegalStateException() } }
        }
        assertFalse(owner.mutex.isLocked)
    }

    @Test
    fun runGuardedBlockHandsIndexedValuesToTheSink() = runBlocking {
        val mutex = Mutex()
        val seen = ArrayList<Triple<Int, Any?, Boolean>>()
        // For flowOf("a", "b", "c") the sink sees (0, "a"), (1, "b") and (2, "c"), and the lock is
        // taken on every call.
        LockedSource(flowOf("a", "b", "c"), mutex).runGuardedBlock { i, v -> seen += Triple(i, v, mutex.isLocked) }
        assertEquals(listOf(Triple(0, "a", true), Triple(1, "b", true), Triple(2, "c", true)), seen)
        assertFalse(mutex.isLocked)
    }
}
