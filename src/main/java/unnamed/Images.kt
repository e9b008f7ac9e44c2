/*
 * The app context, the image module and the file tasks that reportImageLoad and loadImageFile use.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Log
import expo.modules.kotlin.types.Either
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/** The app context: registry holds the registered modules, androidContext the Android context. */
class AppContext(context: Context?) {
    @JvmField val registry = ModuleRegistry()
    @JvmField val androidContext = ContextHolder(context)
}

class ModuleRegistry {
    @JvmField val modules = LinkedHashMap<String, ModuleHolder>()
}

class ModuleHolder(@JvmField val module: Any)

class ContextHolder(private val context: Context?) {
    fun get(): Context? = context
}

class ImageModule(@JvmField val appContext: AppContext) {
    @JvmField val loadedSizes = HashMap<String, Pair<Int, Int>>()

    fun onImageLoaded(width: Int, height: Int, uri: String) {
        loadedSizes[uri] = width to height
    }
}

class UntrackedModel(private val uri: String) {
    override fun toString() = uri
}

enum class ModeKey { LOCAL, REMOTE, DISK_CACHE, MEMORY_CACHE }

enum class KeyedMode(@JvmField val key: ModeKey?) {
    NONE(null),
    DISK(ModeKey.DISK_CACHE),
    MEMORY(ModeKey.MEMORY_CACHE)
}

object MissingContext {
    fun warn() {
        Log.w("ImageModule", "No Android context is available")
    }
}

enum class ImageFileKind { DEFAULT }

data class ImageFileSpec(
    val fileUri: String,
    val kind: ImageFileKind,
    val requestedUri: String,
    val path: String
)

/**
 * Gives the local file that the options name, or copies the content of their file or content uri
 * into a temporary file in the context's cache dir.
 */
class ResolveFileTask(
    private val isUri: Boolean,
    private val options: Either<*, *>,
    private val context: Context
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        if (!isUri) {
            return File(options.value.toString())
        }
        val file = File.createTempFile("image", null, context.cacheDir)
        context.contentResolver.openInputStream(Uri.parse(options.value.toString()))!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}

/**
 * Copies the file at the spec's path into the cache dir, under a name made from the requested uri;
 * null when there is no such file.
 */
class ImageFileTask(
    private val context: Context,
    private val spec: ImageFileSpec
) : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(scope: CoroutineScope): File? {
        val source = File(spec.path)
        if (!source.isFile) {
            return null
        }
        val name = UUID.nameUUIDFromBytes(spec.requestedUri.toByteArray()).toString()
        return source.copyTo(File(context.cacheDir, name), overwrite = true)
    }
}
