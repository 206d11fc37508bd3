/*
 * Resolves image requests to a square whose side is the screen's longer edge, read fresh from the
 * context's display metrics on each call; equality follows the context.
 */
package displaysize

import android.content.Context
import coil.size.Dimension
import coil.size.Size
import coil.size.SizeResolver

internal class ScreenSizeProvider(private val context: Context) : SizeResolver {

    override suspend fun size(): Size {
        val displayMetrics = context.resources.displayMetrics
        // Takes the longer edge, so 1080x2400 gives a 2400x2400 size.
        val width = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val screenSize = Dimension(width)
        return Size(screenSize, screenSize)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is ScreenSizeProvider) {
            context == other.context
        } else false
    }

    override fun hashCode() = context.hashCode()
}
