/*
 * Stand-in for the Expo modules core's Either, which no registry serves: one value of the first
 * type (index 0) or of the second (index 1).
 */
package expo.modules.kotlin.types

class Either<A, B>(@JvmField val value: Any, private val index: Int) {
    /** True when the value is of the i-th type. */
    fun isType(i: Int): Boolean = i == index
}
