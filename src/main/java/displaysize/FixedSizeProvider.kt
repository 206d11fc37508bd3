/*
 * Always resolves to Coil's original size, so any two instances compare equal and share one hash.
 */
package displaysize

import coil.size.Size
import coil.size.SizeResolver

internal class FixedSizeProvider : SizeResolver {

    private val size: Size = Size.ORIGINAL

    override suspend fun size() = size

    override fun equals(other: Any?) = other is FixedSizeProvider && size == other.size

    override fun hashCode() = size.hashCode()
}
