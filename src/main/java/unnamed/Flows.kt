/*
 * The flow and mutex types behind CoroutineErrorHandler and the guarded helpers of
 * LoadImageContinuation.kt.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

typealias dy5 = FlowCollector<Any?>

/** A flow's completion handler: gets the collector and the cause, null when the flow completed. */
fun interface ty0 {
    suspend fun f(collector: dy5, cause: Throwable?)
}

class MutexOwner(@JvmField val mutex: Mutex = Mutex())

class LockedSource(@JvmField val source: Flow<Any?>, @JvmField val mutex: Mutex = Mutex())

/** Suspends until the mutex is locked. */
suspend fun Mutex.d() = lock()

/** Unlocks the mutex held by owner. */
fun Mutex.g(owner: Any?) = unlock(owner)

/** Gets each collected value with its index, as kotlinx's collectIndexed does. */
fun interface ValueSink {
    suspend fun f(index: Int, value: Any?)
}

class SinkState {
    @JvmField var index = 0
}

class SinkAdapter(private val sink: ValueSink, private val state: SinkState) : dy5 {
    override suspend fun emit(value: Any?) = sink.f(state.index++, value)
}
