/*
 * Converts between HTTP and WebDAV method names and the integer codes 1 to 16, and collects small
 * stateless helpers: FIPS checks through Tink and a reflective Conscrypt lookup, protobuf size
 * sums, hash combining, string building and concatenation, regex calls, null-argument errors and
 * Compose group reads. No helper keeps state, so calls need no order. For names and codes 1 to 16,
 * methodCodeOf and methodNameOf are inverses. safeMethodCode returns 0 for an unknown name or
 * null, while methodCodeOf and methodNameOf throw.
 */
package app.http

import androidx.datastore.preferences.protobuf.CodedOutputStream

import androidx.compose.runtime.Composer

import com.google.crypto.tink.config.internal.TinkFipsUtil

import kotlin.jvm.internal.Intrinsics

import kotlinx.serialization.json.JsonElement

import java.util.logging.Logger
import java.util.regex.Matcher
import java.util.regex.Pattern

object ProtocolUtil {
    /**
     * The result depends only on TinkFipsUtil.useOnlyFips(), and is true whenever Tink is not
     * limited to FIPS.
     */
    fun isConscryptFipsOff(fipsMode: Int): Boolean = !TinkFipsUtil.useOnlyFips()

    /**
     * Because || short-circuits, the reflective Conscrypt check runs only when Tink is limited to
     * FIPS.
     */
    fun isConscryptFipsBuild(fipsMode: Int): Boolean = !TinkFipsUtil.useOnlyFips() || checkFipsBuild()

    /**
     * Matching is case-sensitive, so "get" or null gives 0 rather than an exception.
     */
    fun safeMethodCode(value: String?): Int = when (value) {
        "GET" -> 1
        "PUT" -> 2
        "POST" -> 3
        "DELETE" -> 4
        "HEAD" -> 5
        "OPTIONS" -> 6
        "TRACE" -> 7
        "CONNECT" -> 8
        "PATCH" -> 9
        "PROPFIND" -> 10
        "PROPPATCH" -> 11
        "MKCOL" -> 12
        "MOVE" -> 13
        "COPY" -> 14
        "LOCK" -> 15
        "UNLOCK" -> 16
        else -> 0
    }

    /**
     * Conscrypt is loaded by reflection, so it needs no compile-time dependency. A missing class
     * or method, or a result that is not a Boolean, is caught and gives false.
     */
    private fun checkFipsBuild(): Boolean = try {
        val conscrypt = Class.forName("org.conscrypt.Conscrypt")
        // The method is static, so invoke takes null as its receiver.
        conscrypt.getMethod("isBoringSslFIPSBuild").invoke(null) as Boolean
    } catch (e: Exception) {
        Logger.getLogger(TinkFipsUtil::class.java.name).info("Conscrypt is not available or does not support checking for FIPS build.")
        false
    }

    /**
     * Any code other than 1 to 3 returns the four-letter text "null", not a null reference.
     */
    fun stateName(code: Int): String = when (code) {
        1 -> "CROSSED"
        2 -> "NOT_CROSSED"
        3 -> "COLLAPSED"
        else -> "null"
    }

    /**
     * Codes 0 and above 16 throw NullPointerException. For example, 9 gives "PATCH", the value
     * methodCodeOf returns 9 for.
     */
    fun methodNameOf(code: Int): String = when (code) {
        1 -> "GET"
        2 -> "PUT"
        3 -> "POST"
        4 -> "DELETE"
        5 -> "HEAD"
        6 -> "OPTIONS"
        7 -> "TRACE"
        8 -> "CONNECT"
        9 -> "PATCH"
        10 -> "PROPFIND"
        11 -> "PROPPATCH"
        12 -> "MKCOL"
        13 -> "MOVE"
        14 -> "COPY"
        15 -> "LOCK"
        16 -> "UNLOCK"
        else -> throw NullPointerException()
    }

    /**
     * This is the strict form of safeMethodCode: a null name throws NullPointerException and an
     * unknown name throws IllegalArgumentException.
     */
    fun methodCodeOf(name: String?): Int {
        if (name == null) {
            throw NullPointerException("Name is null")
        }
        return when (name) {
            "GET" -> 1
            "PUT" -> 2
            "POST" -> 3
            "DELETE" -> 4
            "HEAD" -> 5
            "OPTIONS" -> 6
            "TRACE" -> 7
            "CONNECT" -> 8
            "PATCH" -> 9
            "PROPFIND" -> 10
            "PROPPATCH" -> 11
            "MKCOL" -> 12
            "MOVE" -> 13
            "COPY" -> 14
            "LOCK" -> 15
            "UNLOCK" -> 16
            else -> throw IllegalArgumentException("No enum constant fi.iki.elonen.NanoHTTPD.Method.$name")
        }
    }

    /**
     * The varint length of size1 is added to the other three values. For example, 300 needs 2
     * bytes, so (300, 1, 1, 5) gives 2 + 1 + 1 + 5 = 9.
     */
    fun sumTagSizes(size1: Int, tag1: Int, tag2: Int, size2: Int): Int =
        com.google.crypto.tink.shaded.protobuf.CodedOutputStream.computeUInt32SizeNoTag(size1) + tag1 + tag2 + size2

    /**
     * The formula matches sumTagSizes but uses the androidx protobuf copy. A size1 of 127 or less
     * counts as 1 byte.
     */
    fun sumVarintSizes(size1: Int, varint1: Int, varint2: Int, size2: Int): Int = CodedOutputStream.computeUInt32SizeNoTag(size1) + varint1 + varint2 + size2

    /**
     * Int overflow wraps silently. For example, initial 0, prime 31 and "a" (hashCode 97) give 97
     * * 31 = 3007.
     */
    fun hashCombineString(initial: Int, prime: Int, value: String): Int = (initial + value.hashCode()) * prime

    fun hashCombineList(value: List<*>, initial: Int, prime: Int): Int = (initial + value.hashCode()) * prime

    /**
     * If a class has no simple name, such as an anonymous class, the builder gets the text "null".
     */
    fun appendTypeNames(value: Class<*>, builder: StringBuilder, separator: String, element: JsonElement, suffix: String) {
        builder.append(value.kotlin.simpleName)
        builder.append(separator)
        builder.append(element::class.simpleName)
        builder.append(suffix)
    }

    /**
     * Null passes, and any non-null value throws ClassCastException.
     */
    fun assertNull(value: Any?) {
        if (value != null) {
            throw ClassCastException()
        }
    }

    /**
     * Zero throws NullPointerException, and every other value returns.
     */
    fun throwIfNull(value: Int) {
        if (value == 0) {
            throw NullPointerException()
        }
    }

    fun appendFields(builder: StringBuilder, fields: Int, static: String, resource: String, suffix: String) {
        builder.append(fields)
        builder.append(static)
        builder.append(resource)
        builder.append(suffix)
    }

    fun newCheckedBuilder(prefix: String, base: String): StringBuilder {
        return StringBuilder()
    }

    fun regexMatcher(pattern: String, separator: String, suffix: String, prefix: String, input: String): Matcher {
        return Pattern.compile(pattern).matcher(input)
    }

    /**
     * Declared Nothing, so it always throws. The message is whatever the builder already held,
     * followed by the four appended parts.
     */
    fun failWithMessage(builder: StringBuilder, value: Int, separator: String, prefix: String, suffix: String): Nothing {
        builder.append(value)
        builder.append(separator)
        builder.append(prefix)
        builder.append(suffix)
        throw IllegalStateException(builder.toString())
    }

    fun checkParameterNotNull(value: Int, message: String) {
        if (value == 0) {
            val stackTrace = Thread.currentThread().stackTrace
            // Intrinsics frames are used when any are on the stack. Otherwise this object's name
            // is used, and its frame is always present, so the first loop ends.
            val name = Intrinsics::class.java.name.takeIf { n -> stackTrace.any { it.className == n } }
                ?: ProtocolUtil::class.java.name
            // Skip ahead to the Intrinsics frames (or this object's frames when none are present),
            // then report the first frame after them
            var index = 0
            while (stackTrace[index].className != name) index++
            while (index < stackTrace.lastIndex && stackTrace[index].className == name) index++
            val caller = stackTrace[index]
            // For example, a caller a.B.run and the message "x" give "Parameter specified as
            // non-null is null: method a.B.run, parameter x".
            throw NullPointerException(
                "Parameter specified as non-null is null: method " + caller.className + "." +
                    caller.methodName + ", parameter " + message
            )
        }
    }

    /**
     * Returns the builder's entire content, not only the two appended parts, and the builder keeps
     * them.
     */
    fun appendStringAndChar(builder: StringBuilder, value: String, suffix: Char): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    fun appendIntAndChar(builder: StringBuilder, port: Int, suffix: Char): String {
        builder.append(port)
        builder.append(suffix)
        return builder.toString()
    }

    fun concatThreeStrings(a: String, b: String, c: String): String{
        return a+b+c
    }

    fun concatWithInt(a: String, b: Int, c: String): String{
        return a+b+c
    }

    fun concatWithChar(a: String, b: Char, c: String): String{
        return a+b+c
    }

    fun concatPair(a: String, b: String): String{
        return a+b
    }

    @JvmStatic
    fun concatStrings(a: String, b: String): String {
        return a + b
    }

    fun regexReplace(match: String, prefix: String, input: String, value: String, suffix: String): String {
        // The pattern is compiled again on every call. In value, $ and \ are read as group
        // references and escapes by replaceAll.
        return Pattern.compile(match).matcher(input).replaceAll(value)
    }

    /**
     * Unlike readValue, ends a node instead of a group when owned is set, before the next group.
     */
    fun readValueWith(reader: Composer, owned: Boolean, typeId: Int): Any? {
        if (owned) reader.endNode() else reader.endReplaceGroup()
        reader.startReplaceGroup(typeId)
        return reader.rememberedValue()
    }

    /**
     * The caller must have an open replace group for endReplaceGroup to close. rememberedValue
     * then reads the slot at the start of the new group keyed by typeId.
     */
    fun readValue(typeId: Int, reader: Composer): Any? {
        reader.endReplaceGroup()
        reader.startReplaceGroup(typeId)
        return reader.rememberedValue()
    }
}
