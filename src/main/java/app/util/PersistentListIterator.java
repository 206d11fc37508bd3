/*
 * Walks a list in both directions and checks a modification count before every operation. Elements
 * before a 32-aligned boundary are read through a trie iterator rooted at list.m; the rest are
 * read directly from list.n. add, remove and set change the list through list, then refresh the
 * expected count and call rebuildRoot so the trie iterator matches the list's new shape. Any other
 * change to the list makes the next call throw ConcurrentModificationException.
 */
package app.util;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public final class PersistentListIterator extends O.a_2 {
    public O.k_2 trieIter;
    public final O.g_2 list;
    /**
     * This is a snapshot of list.m(). It is refreshed only by this iterator's own add, remove and
     * set.
     */
    public int expectedModCount;
    /**
     * -1 means there is no element that remove or set may act on. It is set by the constructor,
     * add and remove, and replaced by next and previous.
     */
    public int lastReturned;

    public PersistentListIterator(O.g_2 list, int index) {
        super(index, list.e());
        this.list = list;
        expectedModCount = list.m();
        lastReturned = -1;
        rebuildRoot();
    }

    public final void checkModCount() {
        if (expectedModCount != list.m()) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final void add(Object element) {
        checkModCount();
        // The insert happens at the cursor, and h then moves past the new element, so a later
        // next() returns the element that followed the insertion point.
        list.add(h, element);
        h++;
        i = list.e();
        expectedModCount = list.m();
        lastReturned = -1;
        rebuildRoot();
    }

    public final void rebuildRoot() {
        Object[] root = list.m;
        if (root == null) {
            trieIter = null;
            return;
        }
        // Elements before this index live in the trie, the rest in the tail.
        int rootSize = list.o - 1 & ~0x1f;
        int index = h;
        // The cursor is clamped so the trie iterator never starts past the trie portion. A cursor
        // already in the tail parks the trie iterator at its end.
        if (index > rootSize) {
            index = rootSize;
        }
        // Integer division: list.k of 0 gives height 1 and list.k of 10 gives height 3.
        int height = list.k / 5 + 1;
        O.k_2 trieIter = this.trieIter;
        if (trieIter == null) {
            this.trieIter = new O.k_2(root, index, rootSize, height);
        } else {
            // An existing trie iterator is reused, and its k array is reallocated only when it is
            // shorter than the new height.
            trieIter.h = index;
            trieIter.i = rootSize;
            trieIter.j = height;

            if (trieIter.k.length < height) {
                trieIter.k = new Object[height];
            }

            trieIter.k[0] = root;
            // At the boundary, the position passed to b is one less and l becomes true. For
            // example, index 64 with rootSize 64 passes 63.
            int atEnd = index == rootSize ? 1 : 0;
            trieIter.l = atEnd != 0;
            trieIter.b(index - atEnd, 1);
        }
    }

    @Override
    public final Object next() {
        checkModCount();
        if (!hasNext())
            throw new NoSuchElementException();
        int index = h;
        lastReturned = index;
        O.k_2 trieIter = this.trieIter;
        // With no root array, the cursor indexes list.n directly.
        if (trieIter == null) {
            Object[] tail = list.n;
            h = index + 1;
            return tail[index];
        }
        if (trieIter.hasNext()) {
            h++;
            return trieIter.next();
        }
        // Once the trie iterator is used up, the position in the tail is h minus trieIter.i. For
        // example, h of 66 with i of 64 reads list.n[2].
        return list.n[h++ - trieIter.i];
    }

    @Override
    public final Object previous() {
        checkModCount();
        if (!hasPrevious())
            throw new NoSuchElementException();
        int index = h;
        lastReturned = index - 1;
        O.k_2 trieIter = this.trieIter;
        if (trieIter == null) {
            Object[] tail = list.n;
            index--;
            h = index;
            return tail[index];
        }
        int end = trieIter.i;
        // A cursor past the trie boundary steps back within the tail. For example, h of 66 with
        // end 64 returns list.n[1] and leaves h at 65.
        if (index > end) {
            Object[] tail = list.n;
            index--;
            h = index;
            return tail[index - end];
        }

        index--;
        h = index;
        return trieIter.previous();
    }

    @Override
    public final void remove() {
        checkModCount();
        if (lastReturned == -1) {
            throw new IllegalStateException();
        }
        list.g(lastReturned);
        // After next(), the removed element lies before the cursor, so h moves back onto it. After
        // previous(), h already equals lastReturned and stays put.
        if (lastReturned < h) {
            h = lastReturned;
        }
        i = list.e();
        expectedModCount = list.m();
        lastReturned = -1;
        rebuildRoot();
    }

    @Override
    public final void set(Object element) {
        checkModCount();
        if (lastReturned == -1) {
            throw new IllegalStateException();
        }
        list.set(lastReturned, element);
        // lastReturned is kept, so set may be called again without moving. rebuildRoot runs
        // because list.set may have replaced the root array.
        expectedModCount = list.m();
        rebuildRoot();
    }
}
