/*
 * Loads an image file for the module. It resolves a file from the options on the IO dispatcher,
 * builds an ImageFileSpec from that file's URI, the requested uri and the file's path, and then
 * runs ImageFileTask on IO.
 */
package unnamed

import expo.modules.image.Image
import expo.modules.kotlin.types.Either
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadImageFile(module: ImageModule, args: Array<out Any?>): File? {
    val options = args[0] as Either<*, *>
    val imageUri = args[1] as String
    // Returns null when no context is available.
    val context = module.appContext.androidContext.get() ?: run {
        MissingContext.warn()
        return null
    }
    // Resolves the Kotlin class reference of Image
    Image::class
    val deleteAfterLoad = options.isType(1)
    val downloadedFile = withContext(
        Dispatchers.IO,
        ResolveFileTask(deleteAfterLoad, options, context)
    )
    return try {
        val spec = ImageFileSpec(
            downloadedFile.toURI().toString(),
            ImageFileKind.DEFAULT,
            imageUri,
            downloadedFile.absolutePath
        )
        withContext(
            Dispatchers.IO,
            ImageFileTask(context, spec)
        )
    } finally {
        // In finally so the resolved file is removed even when the second task fails.
        if (deleteAfterLoad) {
            downloadedFile.delete()
        }
    }
}
