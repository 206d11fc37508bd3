/*
 * Declares render, release and store; unlike PrimaryRenderer, store here takes an extra int tag.
 */
package app.render;

import android.graphics.Bitmap;

import java.util.Map;

public interface FallbackRenderer {
    CacheValue render(CacheKey key);
    void release(int token);
    void store(CacheKey key, Bitmap result, Map metadata, int tag);
}
