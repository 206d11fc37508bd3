/*
 * Holds an immutable pair of long start and end values, set once at construction.
 */
package app.geometry;

public final class TimeRange {
    public final long end;
    public final long start;

    public TimeRange(long start, long end, int flags) {
        this.start = start;
        this.end = end;
    }
}
