/*
 * Bundles one PrimaryRenderer and one FallbackRenderer into a single immutable value that can be
 * passed around as one.
 */
package app.render;

public final class RenderCallbacks {
    public final FallbackRenderer fallback;
    public final PrimaryRenderer primary;

    public RenderCallbacks(PrimaryRenderer primary, FallbackRenderer fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }
}
