/*
 * Small string, arithmetic and builder helpers, most of them inline, each wrapping a single
 * expression. The string helpers join their arguments with Kotlin templates in the order each body
 * writes them. The StringBuilder extensions append to the receiver and return its whole text, and
 * the receiver stays changed afterwards. One function restores a Canvas between finally markers.
 * The last one resolves a serializer for a KType from a SerializersModule after two marker calls.
 */
package android.support.v4.media

import android.graphics.Canvas
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.InlineMarker
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.MagicApiIntrinsics
import kotlin.math.sin
import kotlin.reflect.KType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer

@Suppress("NOTHING_TO_INLINE")
inline fun concatStrings(a: String, b: String): String = "$a$b"

@Suppress("NOTHING_TO_INLINE")
inline fun concatThreeStrings(a: String, b: String, c: String): String = "$a$b$c"

@Suppress("NOTHING_TO_INLINE")
inline fun applyToSum(a: Int, b: Int, body: (Int) -> Any?) { body(a + b) }

/**
 * Restores canvas to saveCount, which pops every save made after that count. The restore sits
 * between the finally-start marker for startDepth and the finally-end marker for endDepth, so the
 * three calls run in this order.
 */
fun restoreCanvasInFinally(startDepth: Int, canvas: Canvas, saveCount: Int, endDepth: Int) {
    InlineMarker.finallyStart(startDepth)
    canvas.restoreToCount(saveCount)
    InlineMarker.finallyEnd(endDepth)
}

/**
 * phase is in radians, as kotlin.math.sin expects: phase 0.0, scale 2.0, offset 1.0 gives sin(0) *
 * 2 + 1 = 1.0.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun sinScaleOffset(phase: Double, scale: Double, offset: Double): Double = sin(phase) * scale + offset

/**
 * Subtracts scale first, then multiplies by factor and adds offset: value 5, scale 2, factor 3,
 * offset 1 gives (5 - 2) * 3 + 1 = 10.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun scaleAndOffset(value: Float, scale: Float, factor: Float, offset: Float): Float {
    return (value - scale) * factor + offset
}

/**
 * Unsigned multiplication wraps modulo 2^64 instead of failing, so a product past ULong.MAX_VALUE
 * comes back truncated.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun multiplyULong(a: ULong, b: ULong): ULong = a * b

/**
 * offset counts back from the end: 1 gives the last element and size gives the first. An offset of
 * 0 or above size gives an index outside the list, and the lookup throws.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun <T> List<T>.getFromEnd(offset: Int): T = this[size - offset]

/**
 * prefix comes first and separator goes between the two ints: first 3, second 4, prefix "p",
 * separator "-" gives "p3-4".
 */
@Suppress("NOTHING_TO_INLINE")
inline fun concatIntsAndStrings(first: Int, second: Int, prefix: String, separator: String): String
    = "$prefix$first$separator$second"

@Suppress("NOTHING_TO_INLINE")
inline fun concatIntString(index: Int, prefix: String): String = "$prefix$index"

@Suppress("NOTHING_TO_INLINE")
inline fun concatIntStrings(index: Int, prefix: String, suffix: String): String = "$prefix$index$suffix"

@Suppress("NOTHING_TO_INLINE")
inline fun concatStringLong(prefix: String, value: Long): String = "$prefix$value"

@Suppress("NOTHING_TO_INLINE")
inline fun concatFragment(prefix: String, frag: Fragment, sep: String): String = "$prefix$frag$sep"

@Suppress("NOTHING_TO_INLINE")
inline fun concatPair(prefix: String, suffix: String): String = "$prefix$suffix"

@Suppress("NOTHING_TO_INLINE")
inline fun concatTriple(a: String, b: String, c: String): String = "$a$b$c"

/**
 * Appends only c, then returns all the text the receiver holds, including anything written
 * earlier.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun StringBuilder.appendCharAndGet(c: Char, s: String): String {
    this.append(c)
    return this.toString()
}

@Suppress("NOTHING_TO_INLINE")
inline fun StringBuilder.appendIntCharAndGet(value: Int, c: Char): String {
    this.append(value)
    this.append(c)
    return this.toString()
}

@Suppress("NOTHING_TO_INLINE")
inline fun StringBuilder.appendLongStringAndGet(value: Long, s: String): String {
    this.append(value)
    this.append(s)
    return this.toString()
}

@Suppress("NOTHING_TO_INLINE")
inline fun StringBuilder.appendStringCharAndGet(s: String, c: Char): String {
    this.append(s)
    this.append(c)
    return this.toString()
}

/**
 * value is appended before suffix, the reverse of the parameter order: a builder holding "a" with
 * suffix "x" and value 7 yields "a7x".
 */
@Suppress("NOTHING_TO_INLINE")
inline fun StringBuilder.appendStringIntAndGet(suffix: String, value: Int): String {
    this.append(value)
    this.append(suffix)
    return this.toString()
}

@Suppress("NOTHING_TO_INLINE")
inline fun StringBuilder.appendStringsAndGet(a: String, b: String): String {
    this.append(a)
    this.append(b)
    return this.toString()
}

/**
 * Returns the StringBuilder itself rather than a String, so callers can keep appending; the text
 * reads prefix, first, separator, second, suffix.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun buildIntsAndStrings(first: Int, second: Int, prefix: String, separator: String, suffix: String)
    = StringBuilder(prefix).append(first).append(separator).append(second).append(suffix)

@Suppress("NOTHING_TO_INLINE")
inline fun buildIntAndStrings(id: Int, prefix: String, suffix: String)
    = StringBuilder(prefix).append(id).append(suffix)

/**
 * The result holds only content; StringBuilder.append writes a null content as the text "null".
 */
fun checkedBuilderOf(
    first: CharSequence,
    firstName: String?,
    second: CharSequence,
    secondName: String?,
    content: CharSequence?,
): StringBuilder = StringBuilder().append(content)

fun checkedBuilderWithFunction(
    sequence: CharSequence,
    sequenceName: String?,
    function: Function1<*, *>,
    functionName: String?,
    content: CharSequence?,
): StringBuilder = StringBuilder().append(content)

fun checkedBuilderWithFunction2(
    sequence: CharSequence,
    sequenceName: String?,
    function: Function2<*, *, *>,
    functionName: String?,
    content: CharSequence?,
): StringBuilder = StringBuilder().append(content)

fun newBuilderWith(first: String) = StringBuilder().append(first)

fun newBuilderWithPair(first: String, second: String) = StringBuilder().append(first).append(second)

/**
 * Seeding the builder through the constructor gives the same text as appending first to an empty
 * builder, as the two helpers above do.
 */
fun newBuilderWithTriple(first: String, second: String, third: String) = StringBuilder(first).append(second).append(third)

/**
 * The reified-operation marker and the magic-API marker run before resolution.
 * module.serializer(type) throws SerializationException when the module knows no serializer for
 * type.
 */
fun serializerOf(
    markerId: Int,
    typeParameter: String,
    magicApiCall: String,
    module: SerializersModule,
    type: KType,
): KSerializer<Any?> {
    Intrinsics.reifiedOperationMarker(markerId, typeParameter)
    MagicApiIntrinsics.voidMagicApiCall(magicApiCall)
    return module.serializer(type)
}
