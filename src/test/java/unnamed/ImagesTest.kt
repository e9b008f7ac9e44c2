/*
 * Runs reportImageLoad, Marker.findByKey and loadImageFile on Robolectric's application. Each test
 * method gets a fresh AppContext and ImageModule, and the module is not registered unless a test
 * adds it. The tests check the load event sent to the wrapper, the sizes the module records and
 * the files left in the cache dir.
 */
package unnamed

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import expo.modules.image.ExpoImageViewWrapper
import expo.modules.image.records.ImageLoadEvent
import expo.modules.image.records.ImageSource
import expo.modules.kotlin.types.Either
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric supplies a real Application, and with it filesDir, cacheDir, the content resolver
 * and ShadowLog.
 */
@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val appContext = AppContext(app)
    private val module = ImageModule(appContext)
    private val wrapper = ExpoImageViewWrapper()

    @Test
    fun reportImageLoadSendsTheEventAndRecordsTheSize() {
        // An entry that is not an ImageModule is inserted first. Because the LinkedHashMap keeps
        // insertion order, the lookup meets it before the real module and has to skip it.
        appContext.registry.modules["other"] = ModuleHolder("not a module")
        appContext.registry.modules["image"] = ModuleHolder(module)
        // The MEMORY_CACHE key becomes "memory", the AnimationDrawable gives isAnimated true, and
        // the String model's size (3, 4) is recorded.
        reportImageLoad(wrapper, ModeKey.MEMORY_CACHE, "a.png", 3, 4, AnimationDrawable(), appContext)
        assertEquals(ImageLoadEvent("memory", ImageSource("a.png", 3, 4, null, true)), wrapper.loadEvent)
        assertEquals(mapOf("a.png" to (3 to 4)), module.loadedSizes)

        // The LOCAL key gives "none", and the UntrackedModel's toString becomes the url. Its size
        // is not recorded.
        reportImageLoad(wrapper, ModeKey.LOCAL, UntrackedModel("b.png"), 1, 2, ColorDrawable(), appContext)
        assertEquals(ImageLoadEvent("none", ImageSource("b.png", 1, 2, null, false)), wrapper.loadEvent)
        assertFalse("b.png" in module.loadedSizes)
    }

    @Test
    fun reportImageLoadWithNoModuleStillSendsTheEvent() {
        // With no module registered the event is still sent and DISK_CACHE becomes "disk", but no
        // size is recorded anywhere.
        reportImageLoad(wrapper, ModeKey.DISK_CACHE, "c.png", 1, 2, ColorDrawable(), appContext)
        assertEquals("disk", wrapper.loadEvent!!.cacheType)
        assertTrue(module.loadedSizes.isEmpty())
    }

    @Test
    fun findByKeyGivesTheKeyedEntryOrNone() {
        // Each mode is found by its key. REMOTE matches no keyed entry, so NONE is returned.
        assertEquals(KeyedMode.DISK, Marker.findByKey(ModeKey.DISK_CACHE))
        assertEquals(KeyedMode.MEMORY, Marker.findByKey(ModeKey.MEMORY_CACHE))
        assertEquals(KeyedMode.NONE, Marker.findByKey(ModeKey.REMOTE))
    }

    @Test
    fun loadImageFileCopiesALocalPathAndKeepsIt() = runBlocking {
        val source = File(app.filesDir, "local.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Index 0 marks a plain path, so ResolveFileTask uses the file as it is. ImageFileTask
        // then copies it under a name built from the requested uri.
        val copy = loadImageFile(module, arrayOf(Either<String, Uri>(source.path, 0), "https://x/local.png"))!!
        assertArrayEquals(byteArrayOf(1, 2, 3), copy.readBytes())
        assertTrue(source.exists())
        // nameUUIDFromBytes is deterministic, so the same requested uri gives the same file name.
        // The second call overwrites the same copy and returns an equal File.
        assertEquals(copy, loadImageFile(module, arrayOf(Either<String, Uri>(source.path, 0), "https://x/local.png")))
    }

    @Test
    fun loadImageFileCopiesAUriAndDeletesTheTemporaryFile() = runBlocking {
        val source = File(app.filesDir, "remote.png").apply { writeBytes(byteArrayOf(4, 5)) }
        val before = app.cacheDir.list()!!.size
        // Index 1 marks a uri, so its content is first copied through the content resolver into a
        // temporary cache file.
        val copy = loadImageFile(module, arrayOf(Either<String, Uri>(Uri.fromFile(source), 1), "https://x/remote.png"))!!
        assertArrayEquals(byteArrayOf(4, 5), copy.readBytes())
        // The cache dir grows by one file only, the named copy, so the temporary file is gone.
        assertEquals(before + 1, app.cacheDir.list()!!.size)
    }

    @Test
    fun loadImageFileWithNoContextWarnsAndGivesNull() = runBlocking {
        // A null Android context logs exactly one WARN under the "ImageModule" tag and gives null
        // instead of a file.
        val result = loadImageFile(ImageModule(AppContext(null)), arrayOf(Either<String, Uri>("x", 0), "x"))
        assertNull(result)
        assertEquals(android.util.Log.WARN, ShadowLog.getLogsForTag("ImageModule").single().type)
    }
}
