/*
 * Read-only window onto part of another ReadOnlyList that adds a fixed offset to each index.
 * Bounds are checked once at construction, and the size is fixed then.
 */
package app.collections;

import java.util.List;

import kotlin.collections.AbstractList;

public final class ViewSubList extends AbstractList implements ReadOnlyList {
    public final int fromIndex;
    public final ReadOnlyList source;
    public final int size;

    public ViewSubList(ReadOnlyList readOnlyList, int fromIndex, int toIndex) {
        this.source = readOnlyList;
        this.fromIndex = fromIndex;
        // Throws unless 0 <= fromIndex <= toIndex <= source size; this is the range check from
        // Kotlin's AbstractList.
        AbstractList.Companion.checkRangeIndexes(fromIndex, toIndex, readOnlyList.size());
        this.size = toIndex - fromIndex;
    }

    @Override
    public final int getSize() {
        return this.size;
    }

    @Override // java.util.List
    public final Object get(int index) {
        int currentSize = this.size;
        AbstractList.Companion.checkElementIndex(index, currentSize);
        return this.source.get(this.fromIndex + index);
    }

    @Override // java.util.List
    public final List subList(int fromIndex, int toIndex) {
        int currentSize = this.size;
        AbstractList.Companion.checkRangeIndexes(fromIndex, toIndex, currentSize);
        int offset = this.fromIndex;
        // Builds the new view on the original source rather than on this view. For example, a view
        // from 2 with size 5, asked for subList(1, 3), becomes a view over source indexes 3 to 5.
        return new ViewSubList(this.source, fromIndex + offset, offset + toIndex);
    }
}
