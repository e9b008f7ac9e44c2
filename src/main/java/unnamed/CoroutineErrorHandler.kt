/*
 * If handler.f throws, a distinct original exception is attached as suppressed before the new one
 * is rethrown.
 */
package unnamed

abstract class CoroutineErrorHandler {
	companion object {
		suspend fun handleError(self: dy5, handler: ty0, exception: Throwable?) {
			try {
				handler.f(self, exception)
			} catch (ex: Throwable) {
				if (exception != null && exception !== ex) {
					ex.addSuppressed(exception)
				}
				throw ex
			}
		}
	}
}
