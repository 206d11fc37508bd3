/*
 * Converts between sp and dp using two parallel lookup tables, and hands both directions to
 * BrushFactory.interpolate with the tables swapped. The tables must be the same nonzero length,
 * which is checked at construction. Equality, hash and string form use the array contents rather
 * than identity.
 */
package fontscale

import tasks.BrushFactory

internal class FontScaleConverterImpl(
    val fromSpValues: FloatArray,
    val toDpValues: FloatArray
) : FontScaleConverter {
    init {
        require(fromSpValues.size == toDpValues.size && fromSpValues.isNotEmpty()) {
            "Array lengths must match and be nonzero"
        }
    }

    override fun dpToSp(dp: Float): Float {
        // Looks up the dp input in toDpValues and maps it onto fromSpValues, the reverse of
        // spToDp.
        return BrushFactory.interpolate(dp, toDpValues, fromSpValues)
    }

    override fun spToDp(sp: Float): Float {
        return BrushFactory.interpolate(sp, fromSpValues, toDpValues)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other !is FontScaleConverterImpl) return false
        return fromSpValues.contentEquals(other.fromSpValues) &&
            toDpValues.contentEquals(other.toDpValues)
    }

    override fun hashCode(): Int {
        var result = fromSpValues.contentHashCode()
        result = 31 * result + toDpValues.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "FontScaleConverter{" +
            "fromSpValues=" + fromSpValues.contentToString() +
            ", toDpValues=" + toDpValues.contentToString() +
            "}"
    }
}
