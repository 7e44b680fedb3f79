/*
 * Exercises coroutine start helpers, startCoroutineCancellable, startCoroutineUndispatched and
 * startUndispatchedOrReturn, by starting suspend lambdas on a Recorder continuation and reading
 * the recorded Result at once. The file-wide suppression lets the code reach members hidden
 * outside their module, such as ScopeCoroutine. The last test wraps startUndispatchedOrReturn in
 * the scope shape that coroutineScope uses and checks return value, child waiting and rethrow.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineHelpersTest {
    /**
     * Stores whatever result it is resumed with, so a test can read it right after a start that
     * completes synchronously. The default empty context has no dispatcher or job.
     */
    private class Recorder<T>(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<T> {
        var result: Result<T>? = null
        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    private val increment: suspend (Int) -> Int = { it + 1 }
    private val failing: suspend (Int) -> Int = { throw IllegalStateException("failed") }

    @Test
    fun startCancellableGivesResultOrExceptionAndSkipsACancelledJob() {
        val done = Recorder<Int>()
        // With no dispatcher in the context, the block runs and resumes done before this call
        // returns, so the result is already set.
        increment.startCoroutineCancellable(1, done)
        assertEquals(2, done.result!!.getOrThrow())
        val failed = Recorder<Int>()
        failing.startCoroutineCancellable(1, failed)
        assertTrue(failed.result!!.exceptionOrNull() is IllegalStateException)

        var ran = false
        // The job is cancelled before the start, so the block never runs and the continuation is
        // resumed with a CancellationException instead.
        val cancelled = Recorder<Int>(Job().apply { cancel() } + Dispatchers.Unconfined)
        val block: suspend (Int) -> Int = { ran = true; it }
        block.startCoroutineCancellable(1, cancelled)
        assertFalse(ran)
        assertTrue(cancelled.result!!.exceptionOrNull() is CancellationException)
    }

    @Test
    fun startUndispatchedGivesResultOrExceptionInPlace() {
        val done = Recorder<Int>()
        // Undispatched start runs the block in the calling thread straight away, so the result is
        // set when the call returns.
        increment.startCoroutineUndispatched(1, done)
        assertEquals(2, done.result!!.getOrThrow())
        val failed = Recorder<Int>()
        failing.startCoroutineUndispatched(1, failed)
        assertTrue(failed.result!!.exceptionOrNull() is IllegalStateException)
    }

    /** The scope that kotlinx.coroutines' coroutineScope builds, run through startUndispatchedOrReturn. */
    private suspend fun <T> scoped(block: suspend CoroutineScope.() -> T): T =
        suspendCoroutineUninterceptedOrReturn { uCont ->
            val coroutine = ScopeCoroutine(uCont.context, uCont)
            // The block runs on the ScopeCoroutine. A value returned without suspending comes back
            // directly; otherwise the ScopeCoroutine resumes uCont once the block and its children
            // finish.
            startUndispatchedOrReturn(coroutine, coroutine, block)
        }

    @Test
    fun startUndispatchedOrReturnReturnsWaitsForChildrenAndRethrows() = runBlocking<Unit> {
        var childDone = false
        // The child yields, so it is still running when the block returns 2; childDone being true
        // afterwards shows the scope waited for it.
        assertEquals(2, scoped { launch { yield(); childDone = true }; 2 })
        assertTrue(childDone)
        // An exception thrown by the block reaches the caller unchanged.
        assertTrue(runCatching { scoped<Int> { throw IllegalStateException() } }.exceptionOrNull() is IllegalStateException)
    }
}
