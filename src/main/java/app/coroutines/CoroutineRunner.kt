package app.coroutines

import kotlin.coroutines.experimental.Continuation
import kotlin.coroutines.experimental.intrinsics.COROUTINE_SUSPENDED

// Runs the suspending block directly in the caller's frame. The completion is resumed
// here only if the block finished without suspending or threw.
@Suppress("UNCHECKED_CAST")
fun <A, R> (suspend A.() -> R).runAndResume(receiver: A, completion: Continuation<R>) {
    val result = try {
        (this as Function2<A, Continuation<R>, Any?>).invoke(receiver, completion)
    } catch (t: Throwable) {
        completion.resumeWithException(t)
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        completion.resume(result as R)
    }
}
