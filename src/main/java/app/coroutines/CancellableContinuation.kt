/*
 * Starts coroutines through their dispatcher with cancellable resumption. Both entry points share
 * one failure path: if creating or first resuming the coroutine throws, the failure is passed to a
 * completion continuation's resumeWith and then rethrown to the caller. As a result, both the
 * awaiting continuation and the starting code see the same exception.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/*
* Resumes the completion with the failure and rethrows it to the caller.*/
private fun Continuation<*>.resumeWithError(exception: Throwable) {
    val state = Result.failure<Nothing>(exception)
    this.resumeWith(state)
    throw exception
}

@PublishedApi
internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>,
                                                                 onCancellation: ((cause: Throwable) -> Unit)? = null) {
    try {
        val coroutine = this.createCoroutineUnintercepted(receiver, completion).intercepted()
        coroutine.resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWithError(e)
    }
}

@PublishedApi
internal fun Continuation<Unit>.resumeCancellableUnit(uCont: Continuation<*>) {
    try {
        // A failure here is reported to uCont, not to this continuation, which the throw may have
        // left unusable.
        this.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        uCont.resumeWithError(e)
    }
}
