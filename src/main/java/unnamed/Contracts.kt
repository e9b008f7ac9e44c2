/*
 * The interfaces that Marker implements, the types their members name, and the types of Marker's
 * companion helpers.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import java.io.Serializable

/**
 * Gives an Intent for the Serializable request and maps an activity result back to a value.
 * MarkerTest expects an edit intent carrying an EditRequest's uri, and a result code of -1 to map
 * to true and 0 to false.
 */
interface ActivityContract {
    fun createEditIntent(launchContext: LaunchContext, serializable: Serializable): Intent
    fun parseResult(serializable: Serializable?, resultCode: Int, intent: Intent?): Any
}

/**
 * apply converts a value and getReturnType names the JS type of the result; MarkerTest expects
 * JS_ARRAY_BUFFER for byte arrays.
 */
interface ReturnValueConverter {
    fun apply(o: Any?): Any?
    fun getReturnType(): JsType
}

/**
 * MarkerTest expects createEntry to wrap the value in a StringValue and to throw
 * ClassCastException when the value is not a String.
 */
interface EntryFactory {
    fun createEntry(str: String?, obj: Any?): Entry
}

interface AttributeFactory {
    fun newPair(str: String?, obj: Any?): Attribute
}

interface ValueResolver {
    fun resolveNothing(request: ResolveRequest): ResolvedValue?
}

interface NodeTextReader {
    fun getStringValue(obj: Node?): String?
}

interface StateListener {
    fun onReset()
    fun onEvent(i: Int, obj: Any?)
}

interface ComponentFactory {
    fun unsupportedOp(owner: OperationOwner, str: String, first: TypeDescriptor, second: TypeDescriptor): Operation
    fun unsupportedType(cls: Class<*>?): Component
    fun isSupported(cls: Class<*>?): Boolean
}

/**
 * MarkerTest expects passThrough to hand back the very instance it was given.
 */
interface IdentityMapper {
    fun passThrough(obj: Any?): Any?
}

/**
 * These interfaces declare no members and serve only as parameter and return types for the
 * contracts above.
 */
interface OperationOwner
interface TypeDescriptor
interface Operation
interface Component
interface LaunchContext
interface ResolveRequest
interface ResolvedValue

interface Entry
data class StringValue(val value: String?)
data class NamedEntry(val name: String?, val value: StringValue) : Entry

interface Attribute
data class StringAttribute(val name: String?, val value: String?) : Attribute

/**
 * It is Serializable so that it can be passed as createEditIntent's serializable argument.
 */
data class EditRequest(val uri: Uri) : Serializable

enum class JsType { JS_ARRAY_BUFFER }

interface Node
data class ValueNode(val value: Any?) : Node

enum class TextTransform { NONE, UPPERCASE, LOWERCASE, CAPITALIZE }

/** A map that can be frozen: a new map or a copy starts mutable. */
class FieldMap() : LinkedHashMap<Any?, Any?>() {
    /**
     * Only ensureMutable reads this flag. The map's own put and putAll still write while it is
     * false, so any writer must call ensureMutable first.
     */
    var isMutable = true

    /**
     * The copy starts mutable even when the source map is frozen, because isMutable is initialised
     * to true and is not copied.
     */
    constructor(other: FieldMap) : this() {
        putAll(other)
    }

    fun ensureMutable() {
        if (!isMutable) {
            throw UnsupportedOperationException()
        }
    }
}
