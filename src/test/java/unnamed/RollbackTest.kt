/*
 * Drives Marker.rollBackEmbedded against a fresh in-memory UpdatesDatabase and the app's embedded
 * manifest. The launched update has commitTime 1000. A result without a RollBackDirective passes
 * through unchanged. Otherwise the config, the policy and the loader decide whether the embedded
 * update is stored and didRollBack is true.
 */
package unnamed

import expo.modules.updates.db.UpdatesDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RollbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = UpdatesConfig(true, "scope")
    /**
     * JUnit builds a new test instance per method, so each test starts with an empty database.
     */
    private val database = UpdatesDatabase()
    private val directory = File(app.filesDir, "updates")
    private val launched = UpdateRecord("launched", 1000, null, "launched.bundle", "scope")

    /**
     * runBlocking lets the tests call the suspending rollBackEmbedded, and the defaults let a test
     * swap in only the config or the directory.
     */
    private fun rollBack(result: LoaderResult, config: UpdatesConfig = this.config, dir: File = directory) = runBlocking {
        Marker(1).rollBackEmbedded(app, config, UpdatesLogger(), database, UpdatePolicy(), dir, launched, result)
    }

    @Test
    fun resultWithoutRollBackPassesThrough() {
        // Any directive that is not a RollBackDirective, or none at all, gives back the loader's
        // update with didRollBack false.
        val result = LoaderResult(launched, object : UpdateDirective {})
        assertEquals(EmbeddedRollbackResult(launched, false), rollBack(result))
        assertEquals(EmbeddedRollbackResult(launched, false), rollBack(LoaderResult(launched, null)))
    }

    @Test
    fun newerDirectiveRollsBackToTheEmbeddedUpdate() {
        // The filters are stored under the key that MetadataKey.MANIFEST_FILTERS names. A filter
        // key absent from the embedded update's metadata does not exclude the update.
        database.updateDao().setJsonData("manifestFilters", """{"branch":"main","channel":"x"}""", "scope")
        // 2000 is later than the launched update's 1000, so the roll back is applied and no update
        // entity is returned.
        assertEquals(EmbeddedRollbackResult(null, true), rollBack(LoaderResult(launched, RollBackDirective(2000))))
        // The stored embedded update takes the directive's commitTime, 2000.
        assertEquals(2000L, database.updateDao().loadUpdate("embedded")!!.commitTime)
        assertEquals("bundle", File(directory, "app.bundle").readText().trim())
    }

    @Test
    fun policyOrConfigCanRefuseTheRollBack() {
        // 900 is not later than 1000, so the policy refuses the roll back.
        assertEquals(EmbeddedRollbackResult(null, false), rollBack(LoaderResult(launched, RollBackDirective(900))))
        // A config with embeddedUpdateEnabled false refuses even a newer directive.
        assertEquals(false, rollBack(LoaderResult(null, RollBackDirective(2000)), UpdatesConfig(false, "scope")).didRollBack)
        database.updateDao().setJsonData("manifestFilters", """{"branch":"beta"}""", "scope")
        assertEquals(false, rollBack(LoaderResult(null, RollBackDirective(2000))).didRollBack)
    }

    @Test
    fun loaderFailureIsLoggedAndGivesFalse() {
        // A plain file stands where the updates directory should be, so mkdirs cannot create it
        // and copying the launch asset into it throws.
        val file = File(app.filesDir, "not-a-dir").apply { writeText("") }
        assertEquals(false, rollBack(LoaderResult(null, RollBackDirective(2000)), dir = file).didRollBack)
        // The logger writes the error code in brackets before the message, so the log entry
        // contains "UpdateFailedToLoad".
        assertTrue(ShadowLog.getLogsForTag("UpdatesLogger").single().msg.contains("UpdateFailedToLoad"))
    }
}
