/*
 * Runs suspend blocks on the calling thread without dispatching. startCoroutineUndispatched
 * applies the completion's thread context for the synchronous part, then hands the value or
 * failure to the completion unless the block suspended. The two startUndispatchedOrReturn variants
 * pass the block's outcome to makeCompletingOnce and turn the resulting state into a return value,
 * COROUTINE_SUSPENDED or a rethrown exception. The IgnoreTimeout variant differs only in how it
 * treats a TimeoutCancellationException raised for this same coroutine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

@PublishedApi
internal fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(
        receiver: R,
        completion: Continuation<T>
) {
    // From here on, every resume goes to actualCompletion, the probed form of completion.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            // The finally block restores the thread context even when the block throws, before the
            // failure is delivered below.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes its completion itself later, so resuming here would complete it
    // twice.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

@PublishedApi
internal
fun <T, R> startUndispatchedOrReturn(coroutine: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
    var result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine) // e is original failure if result is CompletedExceptionally
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) result = COROUTINE_SUSPENDED
    else {
        // COMPLETING_WAITING_CHILDREN means children are still running, so the caller gets
        // suspension and the result arrives later.
        val state = coroutine.makeCompletingOnce(result)
        result = if (state === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED
        else {
            // A failed state is rethrown with its stack trace recovered against the scope's uCont.
            if (state is CompletedExceptionally) throw recoverStackTrace(state.cause, coroutine.uCont)
            state.unboxState() // block returned non CompletionState result
        }
    }
    return result
}

@PublishedApi
internal
fun <T, R> startUndispatchedOrReturnIgnoreTimeout(coroutine: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
    var result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine) // e is original failure if result is CompletedExceptionally
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) result = COROUTINE_SUSPENDED
    else {
        val state = coroutine.makeCompletingOnce(result)
        result = if (state === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED
        else if (state is CompletedExceptionally) {
            val cause = state.cause
            // A timeout raised for this coroutine is not rethrown. If the block returned normally,
            // for example 5, then 5 is returned. If the block itself threw, its own exception is
            // rethrown instead of the timeout. A timeout belonging to any other coroutine is
            // rethrown.
            if (cause is TimeoutCancellationException && cause.coroutine === coroutine) {
                if (result is CompletedExceptionally) throw recoverStackTrace(result.cause, coroutine.uCont)
            } else {
                throw recoverStackTrace(cause, coroutine.uCont)
            }
            // Own timeout with a normal block result: that result is returned as is
            result
        } else {
            state.unboxState() // block returned non CompletionState result
        }
    }
    return result
}
