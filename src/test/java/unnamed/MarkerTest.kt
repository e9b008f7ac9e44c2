/*
 * Checks Marker's side of each contract interface and its companion helpers. These are
 * convertCase's transforms, the toString rendering, and merge's rule of copying a frozen FieldMap
 * instead of writing to it. Each method uses a Marker built with 1, except the toString check.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkerTest {
    private val marker = Marker(1)

    /**
     * Builds a mutable FieldMap, since a new FieldMap starts with isMutable true.
     */
    private fun fieldMap(vararg entries: Pair<String, Any?>) = FieldMap().apply { putAll(entries) }

    @Test
    fun markerServesEachInterface() {
        assertEquals(NamedEntry("n", StringValue("v")), (marker as EntryFactory).createEntry("n", "v"))
        assertEquals(StringAttribute("n", "v"), (marker as AttributeFactory).newPair("n", "v"))
        // Both factories cast the value to String, so an Int value throws ClassCastException.
        assertThrows(ClassCastException::class.java) { marker.createEntry("n", 1) }
        assertThrows(ClassCastException::class.java) { marker.newPair("n", 1) }

        val uri = Uri.parse("content://images/1")
        val intent = (marker as ActivityContract).createEditIntent(object : LaunchContext {}, EditRequest(uri))
        assertEquals(Intent.ACTION_EDIT, intent.action)
        assertEquals(uri, intent.data)
        // -1 and 0 are the values of Android's Activity.RESULT_OK and RESULT_CANCELED.
        assertEquals(true, marker.parseResult(null, -1, null))
        assertEquals(false, marker.parseResult(null, 0, null))

        val bytes = byteArrayOf(1, 2)
        // assertArrayEquals checks only the contents here, whereas passThrough below is checked
        // for returning the same instance.
        assertArrayEquals(bytes, Marker.KIND_8.apply(bytes) as ByteArray)
        assertArrayEquals(bytes, (marker as ReturnValueConverter).apply(bytes) as ByteArray)
        assertEquals(JsType.JS_ARRAY_BUFFER, marker.getReturnType())
        assertEquals("text", (marker as NodeTextReader).getStringValue(ValueNode("text")))
        assertSame(bytes, (marker as IdentityMapper).passThrough(bytes))

        val factory: ComponentFactory = marker
        // String is not supported. Both fallbacks throw, with different exception types:
        // IllegalStateException for a type and IllegalArgumentException for an operation.
        assertFalse(factory.isSupported(String::class.java))
        assertThrows(IllegalStateException::class.java) { factory.unsupportedType(null) }
        val type = object : TypeDescriptor {}
        assertThrows(IllegalArgumentException::class.java) {
            factory.unsupportedOp(object : OperationOwner {}, "op", type, type)
        }
    }

    @Test
    fun toStringRendersTheCharMatcherForKind10Only() {
        // Only kind 10 has its own rendering. Other kinds fall back to Object's default of class
        // name, '@' and hash.
        assertEquals("CharMatcher.is('\\u002E')", Marker(10).toString())
        assertTrue(marker.toString().startsWith("unnamed.Marker@"))
    }

    @Test
    fun convertCaseAppliesEachTransform() {
        assertEquals("HELLO", Marker.convertCase("Hello", TextTransform.UPPERCASE))
        assertEquals("hello", Marker.convertCase("Hello", TextTransform.LOWERCASE))
        // CAPITALIZE upper-cases the first letter of each word. An empty string stays empty, and a
        // null transform leaves the text unchanged, as NONE does.
        assertEquals("Hello World", Marker.convertCase("hello world", TextTransform.CAPITALIZE))
        assertEquals("", Marker.convertCase("", TextTransform.CAPITALIZE))
        assertEquals("hello World", Marker.convertCase("hello World", null))
        assertEquals("hello World", Marker.convertCase("hello World", TextTransform.NONE))
    }

    @Test
    fun mergeNeverChangesAnImmutableMap() {
        val first = fieldMap("a" to 1)
        assertSame(first, Marker.merge(first, FieldMap()))
        assertNull(Marker.merge(null, FieldMap()))
        // A null first map with a non-empty second map throws NullPointerException.
        assertThrows(NullPointerException::class.java) { Marker.merge(null, fieldMap("b" to 2)) }

        // The frozen map is left as it was, and merge returns a new, mutable map that holds the
        // keys of both maps.
        val frozen = fieldMap("a" to 1).apply { isMutable = false }
        val merged = Marker.merge(frozen, fieldMap("b" to 2))!!
        assertNotSame(frozen, merged)
        assertTrue(merged.isMutable)
        assertEquals(mapOf("a" to 1, "b" to 2), merged)
        assertEquals(mapOf("a" to 1), frozen)

        // A mutable first map is merged in place, and that same instance is returned.
        assertSame(first, Marker.merge(first, fieldMap("b" to 2)))
        assertEquals(mapOf("a" to 1, "b" to 2), first)
    }
}
