package displaysize

import app.provider.ImageRequestContinuation

internal class FixedSizeProvider : SizeProvider {

    private val size: Size = Size.DEFAULT

    override fun provideSize(sizeContinuation: ImageRequestContinuation) = size

    override fun equals(other: Any?) = other is FixedSizeProvider && size == other.size

    override fun hashCode() = size.hashCode()
}
