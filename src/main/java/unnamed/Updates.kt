/*
 * The updates types that Marker's roll back to the embedded update uses: the config, the embedded
 * manifest and its loader, the selection policy and the stored metadata.
 */
package unnamed

import android.content.Context
import android.util.Log
import expo.modules.updates.db.UpdatesDatabase
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

class UpdatesConfig(@JvmField val embeddedUpdateEnabled: Boolean, @JvmField val scopeKey: String)

class UpdatesLogger {
    fun error(message: String, e: Exception?, code: UpdateErrorCode, details: String?) {
        Log.e("UpdatesLogger", "[$code] $message", e)
    }
}

enum class UpdateErrorCode { UpdateFailedToLoad }

data class UpdateRecord(
    val id: String,
    var commitTime: Long,
    val metadata: JSONObject?,
    val launchAssetName: String,
    val scopeKey: String
)

interface UpdateDirective

data class RollBackDirective(val commitTime: Long) : UpdateDirective

class UpdatePolicy {
    /**
     * True when the embedded update passes the manifest filters and the directive is newer than
     * the launched update, if any.
     */
    fun shouldApplyRollback(
        directive: RollBackDirective,
        embeddedUpdate: UpdateRecord,
        launchedUpdate: UpdateRecord?,
        filters: JSONObject?
    ): Boolean {
        // A filter key that the update's metadata lacks does not exclude it.
        val passesFilters = filters == null || filters.keys().asSequence().all { key ->
            embeddedUpdate.metadata?.opt(key)?.let { it.toString() == filters.opt(key).toString() } ?: true
        }
        return passesFilters && (launchedUpdate == null || directive.commitTime > launchedUpdate.commitTime)
    }
}

class EmbeddedManifest(private val json: JSONObject, private val scopeKey: String) {
    fun toUpdateRecord() = UpdateRecord(
        json.getString("id"),
        json.getLong("commitTime"),
        json.optJSONObject("metadata"),
        json.getString("launchAsset"),
        scopeKey
    )
}

object EmbeddedManifestReader {
    /** Reads the asset app.manifest; null when the app has none. */
    fun read(context: Context, config: UpdatesConfig): EmbeddedManifest? {
        val text = try {
            context.assets.open("app.manifest").bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            return null
        }
        return EmbeddedManifest(JSONObject(text), config.scopeKey)
    }
}

enum class MetadataKey(@JvmField val key: String) { MANIFEST_FILTERS("manifestFilters") }

object UpdateMetadata {
    fun getValue(key: MetadataKey, database: UpdatesDatabase, config: UpdatesConfig): JSONObject? =
        database.updateDao().loadJsonData(key.key, config.scopeKey)?.let(::JSONObject)
}

/** What the caller hands to a loader's load; the loader asks nothing of it. */
class LoaderCallback

data class LoaderResult(val updateEntity: UpdateRecord?, val updateDirective: UpdateDirective?)

data class EmbeddedRollbackResult(val updateEntity: UpdateRecord?, val didRollBack: Boolean)

interface UpdateLoader {
    suspend fun load(callback: LoaderCallback): LoaderResult
}

/**
 * Copies the embedded manifest's launch asset into updatesDirectory and stores the embedded update,
 * in scope; a failure throws to the caller.
 */
class EmbeddedUpdateLoader(
    private val context: Context,
    private val config: UpdatesConfig,
    logger: UpdatesLogger,
    private val database: UpdatesDatabase,
    private val updatesDirectory: File,
    private val scope: CoroutineScope
) : UpdateLoader {
    override suspend fun load(callback: LoaderCallback): LoaderResult = scope.async {
        val update = EmbeddedManifestReader.read(context, config)!!.toUpdateRecord()
        updatesDirectory.mkdirs()
        val asset = File(updatesDirectory, update.launchAssetName)
        context.assets.open(update.launchAssetName).use { input ->
            asset.outputStream().use { input.copyTo(it) }
        }
        database.updateDao().insertUpdate(update)
        LoaderResult(database.updateDao().loadUpdate(update.id), null)
    }.await()
}
