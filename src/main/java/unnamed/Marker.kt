/*
 * Marker implements many small single-method interfaces, mostly with fixed answers or plain casts,
 * and its kind field changes only apply and toString. It also rolls back to the embedded update.
 * rollBackEmbedded reads the loader result's directive and, for a RollBackDirective only, calls
 * applyRollback. applyRollback asks the selection policy, loads the embedded update and stores the
 * directive's commit time in the database. The companion holds shared preset instances and helpers
 * for mode lookup, text case transforms and merging field maps.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.updates.db.UpdatesDatabase
import java.io.File
import java.io.Serializable
import java.text.BreakIterator
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The shown code reads kind only in apply and toString, and toString differs only for kind 10.
 */
class Marker(@JvmField val kind: Int) : ActivityContract, ReturnValueConverter, EntryFactory, AttributeFactory, ValueResolver, NodeTextReader, StateListener, ComponentFactory, IdentityMapper {
    override fun onReset() {
    }

    override fun onEvent(i: Int, obj: Any?) {
    }

    override fun unsupportedOp(
        owner: OperationOwner,
        str: String,
        first: TypeDescriptor,
        second: TypeDescriptor
    ): Operation {
        throw IllegalArgumentException("This method should not be used.")
    }

    override fun unsupportedType(cls: Class<*>?): Component {
        throw IllegalStateException("This should never be called.")
    }

    override fun createEntry(str: String?, obj: Any?): Entry {
        // A null value stays null through the cast, but a non-null value that is not a String
        // throws ClassCastException.
        return NamedEntry(str, StringValue(obj as String?))
    }

    override fun passThrough(obj: Any?): Any? {
        return obj
    }

    override fun newPair(str: String?, obj: Any?): Attribute {
        return StringAttribute(str, obj as String?)
    }

    override fun createEditIntent(
        launchContext: LaunchContext,
        serializable: Serializable
    ): Intent {
        // serializable must be an EditRequest, or the cast throws before any intent is built.
        return Intent("android.intent.action.EDIT", (serializable as EditRequest).uri)
    }

    override fun parseResult(serializable: Serializable?, resultCode: Int, intent: Intent?): Any {
        // Android's RESULT_OK is -1, so any other code, including cancellation, yields false; the
        // intent is ignored.
        return resultCode == Activity.RESULT_OK
    }

    override fun apply(o: Any?): Any? {
        return when (kind) {
            // Both branches return the input cast to ByteArray, so a non-null value of another
            // type throws ClassCastException.
            8 -> o as ByteArray?
            else -> o as ByteArray?
        }
    }

    override fun resolveNothing(request: ResolveRequest): ResolvedValue? {
        return null
    }

    override fun getStringValue(obj: Node?): String? {
        // The node must be a ValueNode whose value is a String or null.
        return (obj as ValueNode).value as String?
    }

    override fun getReturnType(): JsType {
        return JsType.JS_ARRAY_BUFFER
    }

    override fun isSupported(cls: Class<*>?): Boolean {
        return false
    }

    suspend fun applyRollback(
        context: Context,
        config: UpdatesConfig,
        logger: UpdatesLogger,
        database: UpdatesDatabase,
        selectionPolicy: UpdatePolicy,
        updatesDirectory: File,
        launchedUpdate: UpdateRecord?,
        directive: RollBackDirective
    ): Boolean {
        // Without an embedded update there is nothing to roll back to, so this returns before
        // reading the manifest or the database.
        if (!config.embeddedUpdateEnabled) {
            return false
        }
        // This is outside the try below, so a null manifest throws to the caller instead of being
        // logged.
        val embeddedManifest: EmbeddedManifest = EmbeddedManifestReader.read(context, config)!!
        val embeddedUpdate: UpdateRecord = embeddedManifest.toUpdateRecord()
        // The policy receives the directive, the embedded update, the launched update (which may
        // be null) and the manifest filters stored in the database.
        if (!selectionPolicy.shouldApplyRollback(
                directive,
                embeddedUpdate,
                launchedUpdate,
                UpdateMetadata.getValue(
                    MetadataKey.MANIFEST_FILTERS,
                    database,
                    config
                )
            )
        ) {
            return false
        }
        embeddedUpdate.commitTime = directive.commitTime
        return try {
            // The scope pairs SupervisorJob with the IO dispatcher, so one failing child job does
            // not cancel its siblings.
            val loader: UpdateLoader = EmbeddedUpdateLoader(
                context,
                config,
                logger,
                database,
                updatesDirectory,
                CoroutineScope(SupervisorJob() + Dispatchers.IO)
            )
            val result = loader.load(LoaderCallback())
            val loadedUpdate: UpdateRecord? = result.updateEntity
            // A null updateEntity throws here and is caught below, so the method returns false
            // instead of crashing.
            database.updateDao().setCommitTime(loadedUpdate!!, directive.commitTime)
            true
        } catch (e: Exception) {
            // Any failure while loading or saving is logged with UpdateFailedToLoad, and the
            // method returns false.
            logger.error(
                "Embedded update erroneously null when applying roll back to embedded directive",
                e,
                UpdateErrorCode.UpdateFailedToLoad,
                null
            )
            false
        }
    }

    suspend fun rollBackEmbedded(
        context: Context,
        config: UpdatesConfig,
        logger: UpdatesLogger,
        database: UpdatesDatabase,
        selectionPolicy: UpdatePolicy,
        updatesDirectory: File,
        launchedUpdate: UpdateRecord?,
        loaderResult: LoaderResult
    ): EmbeddedRollbackResult {
        val updateEntity: UpdateRecord? = loaderResult.updateEntity
        val updateDirective: UpdateDirective? = loaderResult.updateDirective
        // Any other directive, or none, passes the loader's entity through unchanged with a false
        // flag.
        if (updateDirective == null || updateDirective !is RollBackDirective) {
            return EmbeddedRollbackResult(updateEntity, false)
        }
        val didRollBack: Boolean = applyRollback(
            context,
            config,
            logger,
            database,
            selectionPolicy,
            updatesDirectory,
            launchedUpdate,
            updateDirective
        )
        // After a rollback attempt the entity is always null, whether or not it succeeded, so
        // callers learn the outcome only from the flag.
        return EmbeddedRollbackResult(null, didRollBack)
    }

    public override fun toString(): String {
        return when (this.kind) {
            10 -> {
                val sb = StringBuilder()
                sb.append("CharMatcher.is('")
                // Renders the matched char as a four-digit hex escape
                val cArr = CharArray(6)
                cArr[0] = '\\'
                cArr[1] = 'u'
                var i = '.'.code
                for (i3 in 0..3) {
                    cArr[5 - i3] = "0123456789ABCDEF"[i and 15]
                    i = i shr 4
                }

                sb.append(String(cArr))
                sb.append("')")
                sb.toString()
            }
            else -> super.toString()
        }
    }

    companion object {
        @JvmField
        var last: Marker? = null

        @JvmField
        val KIND_1: Marker = Marker(1)

        @JvmField
        val KIND_2: Marker = Marker(2)

        @JvmField
        val KIND_3: Marker = Marker(3)

        @JvmField
        val KIND_4: Marker = Marker(4)

        @JvmField
        val KIND_5: Marker = Marker(5)

        @JvmField
        val KIND_6: Marker = Marker(6)

        @JvmField
        val KIND_7: Marker = Marker(7)

        @JvmField
        val KIND_8: Marker = Marker(8)

        @JvmField
        val KIND_24: Marker = Marker(24)

        @JvmStatic
        fun findByKey(key: ModeKey): KeyedMode {
            // Entries are scanned in declaration order, so the first matching key wins, and NONE
            // is returned when none match.
            return KeyedMode.entries.firstOrNull { key == it.key } ?: KeyedMode.NONE
        }

        @JvmStatic
        fun convertCase(str: String, transform: TextTransform?): String {
            // A null or unlisted transform returns str unchanged.
            return when (transform) {
                // Both case conversions follow the device's default locale, so results can differ
                // by locale, for example for dotted and dotless i.
                TextTransform.UPPERCASE -> str.uppercase(Locale.getDefault())
                TextTransform.LOWERCASE -> str.lowercase(Locale.getDefault())
                TextTransform.CAPITALIZE -> {
                    // Each segment between word boundaries, including spaces and punctuation, gets
                    // only its first char uppercased. For example, "hello world" splits into
                    // "hello", " " and "world", which gives "Hello World".
                    val breakIterator = BreakIterator.getWordInstance()
                    breakIterator.setText(str)
                    val sb = StringBuilder(str.length)
                    var first: Int = breakIterator.first()
                    var next: Int = breakIterator.next()
                    // start and first are adjacent boundaries. The loop ends when next() returns
                    // BreakIterator.DONE (-1), so an empty string yields "" at once.
                    while (true) {
                        val start: Int = first
                        first = next
                        if (first == BreakIterator.DONE) break
                        val substring = str.substring(start, first)
                        if (substring.isNotEmpty()) {
                            sb.append(
                                substring[0].uppercaseChar().toString() + substring.substring(1)
                            )
                        } else {
                            sb.append(substring)
                        }
                        next = breakIterator.next()
                    }

                    sb.toString()
                }
                else -> str
            }
        }

        @JvmStatic
        fun merge(obj: Any?, obj2: Any?): FieldMap? {
            // obj may be null, but obj2 must be a non-null FieldMap.
            var sp: FieldMap? = obj as FieldMap?
            val sp2: FieldMap = obj2 as FieldMap
            // An empty second map returns the first one as it is, even when it is null.
            return if (sp2.isEmpty()) sp else {
                // A null first map with a non-empty second one throws here. An immutable first map
                // is replaced by a new empty map or a mutable copy, so it is never changed.
                if (!sp!!.isMutable) {
                    sp = if (sp.isEmpty()) {
                        FieldMap()
                    } else {
                        FieldMap(sp).also { it.isMutable = true }
                    }
                }
                // A first map that is already mutable is filled in place and returned itself.
                sp.ensureMutable()
                if (!sp2.isEmpty()) {
                    sp.putAll(sp2)
                }
                sp
            }
        }
    }
}
