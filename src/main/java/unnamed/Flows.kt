/*
 * The mutex and flow types behind the guarded helpers of ReportImageLoad.kt.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

class MutexOwner(@JvmField val mutex: Mutex = Mutex())

class LockedSource(@JvmField val source: Flow<Any?>, @JvmField val mutex: Mutex = Mutex())

/** Gets each collected value with its index, as kotlinx's collectIndexed does. */
fun interface ValueSink {
    suspend fun emit(index: Int, value: Any?)
}

class SinkState {
    @JvmField var index = 0
}

class SinkAdapter(private val sink: ValueSink, private val state: SinkState) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = sink.emit(state.index++, value)
}
