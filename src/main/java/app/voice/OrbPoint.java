/*
 * Immutable point holding x, y and z coordinates and an inner flag, compared and hashed by value
 * over all four fields.
 */
package app.voice;

public final class OrbPoint {
    public final float x;
    public final float y;
    public final float z;
    public final boolean inner;

    public OrbPoint(float x, float y, float z, boolean inner) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.inner = inner;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrbPoint)) {
            return false;
        }
        OrbPoint orbPoint = (OrbPoint) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==,
        // which matches Float.hashCode, so equal points always share a hash code.
        return Float.compare(this.x, orbPoint.x) == 0 && Float.compare(this.y, orbPoint.y) == 0 && Float.compare(this.z, orbPoint.z) == 0 && this.inner == orbPoint.inner;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.inner) + ((Float.hashCode(this.x) * 31 + Float.hashCode(this.y)) * 31 + Float.hashCode(this.z)) * 31;
    }

    @Override
    public final String toString() {
        return "OrbPoint(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ", inner=" + this.inner + ")";
    }
}
