/*
 * Reports a finished image load: the wrapper's onLoad gets an event with the lowercased marker
 * name and the source details, then, unless the model is an UntrackedModel, the first ImageModule
 * found in the app context gets onImageLoaded. The guarded helpers run their work between
 * mutex.lock() and mutex.unlock().
 */
package unnamed

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import expo.modules.image.ExpoImageViewWrapper
import expo.modules.image.records.ImageLoadEvent
import expo.modules.image.records.ImageSource
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

internal fun reportImageLoad(
    wrapper: ExpoImageViewWrapper,
    sourceInfo: ModeKey,
    model: Any,
    width: Int,
    height: Int,
    drawable: Drawable,
    appContext: AppContext
) {
    wrapper.onLoad(
        ImageLoadEvent(
            Marker.findByKey(sourceInfo).name.lowercase(Locale.getDefault()),
            ImageSource(model.toString(), width, height, null, drawable is Animatable)
        )
    )
    if (model !is UntrackedModel) {
        // With no matching holder, imageProvider stays null and the module callback is skipped.
        val imageProvider =
            appContext.registry.modules.values.firstNotNullOfOrNull { it.module as? ImageModule }

        imageProvider?.onImageLoaded(width, height, model.toString())
    }
}

internal suspend inline fun MutexOwner.runGuarded(
    scope: CoroutineScope,
    crossinline block: suspend CoroutineScope.() -> Unit
) {
    mutex.lock()
    try {
        scope.block()
    } finally {
        // In finally so it runs even when the block throws.
        mutex.unlock()
    }
}

internal suspend inline fun LockedSource.runGuardedBlock(block: ValueSink) {
    mutex.lock()
    try {
        source.collect(SinkAdapter(block, SinkState()))
    } finally {
        mutex.unlock()
    }
}
