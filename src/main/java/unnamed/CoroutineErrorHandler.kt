/*
 * If handler throws, a distinct original exception is attached as suppressed before the new one
 * is rethrown.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

abstract class CoroutineErrorHandler {
	companion object {
		suspend fun handleError(self: FlowCollector<Any?>, handler: suspend FlowCollector<Any?>.(Throwable?) -> Unit, exception: Throwable?) {
			try {
				handler(self, exception)
			} catch (ex: Throwable) {
				if (exception != null && exception !== ex) {
					ex.addSuppressed(exception)
				}
				throw ex
			}
		}
	}
}
