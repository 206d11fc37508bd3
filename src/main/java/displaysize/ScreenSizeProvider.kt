package displaysize

import android.content.Context
import app.provider.ImageRequestContinuation

internal class ScreenSizeProvider(private val context: Context) : SizeProvider {

    override fun provideSize(sizeContinuation: ImageRequestContinuation): Size {
        val displayMetrics = context.resources.displayMetrics
        val width = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val screenSize = PixelDimension(width)
        return Size(screenSize, screenSize)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is ScreenSizeProvider) {
            context == other.context
        } else false
    }

    override fun hashCode() = context.hashCode()
}
