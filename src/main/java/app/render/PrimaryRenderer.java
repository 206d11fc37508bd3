/*
 * Declares the same three operations as FallbackRenderer, except that store takes no int tag.
 */
package app.render;

import android.graphics.Bitmap;

import java.util.Map;

public interface PrimaryRenderer {
    CacheValue render(CacheKey key);
    void release(int token);
    void store(CacheKey key, Bitmap result, Map metadata);
}
