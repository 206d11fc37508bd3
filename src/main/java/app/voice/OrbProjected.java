/*
 * Immutable value holding four floats, sx, sy, rf and depth, compared and hashed by value over all
 * four.
 */
package app.voice;

public final class OrbProjected {
    public final float sx;
    public final float sy;
    public final float rf;
    public final float depth;

    public OrbProjected(float sx, float sy, float rf, float depth) {
        this.sx = sx;
        this.sy = sy;
        this.rf = rf;
        this.depth = depth;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrbProjected)) {
            return false;
        }
        OrbProjected orbProjected = (OrbProjected) obj;
        // Float.compare is used instead of ==, so NaN fields compare equal and 0.0f differs from
        // -0.0f, in line with Float.hashCode.
        return Float.compare(this.sx, orbProjected.sx) == 0 && Float.compare(this.sy, orbProjected.sy) == 0 && Float.compare(this.rf, orbProjected.rf) == 0 && Float.compare(this.depth, orbProjected.depth) == 0;
    }

    @Override
    public final int hashCode() {
        // sx, sy and rf are folded together with factor 31 and depth is added last without a
        // multiplier; equal objects still always get equal hashes.
        return Float.hashCode(this.depth) + ((Float.hashCode(this.sx) * 31 + Float.hashCode(this.sy)) * 31 + Float.hashCode(this.rf)) * 31;
    }

    @Override
    public final String toString() {
        return "OrbProjected(sx=" + this.sx + ", sy=" + this.sy + ", rf=" + this.rf + ", depth=" + this.depth + ")";
    }
}
