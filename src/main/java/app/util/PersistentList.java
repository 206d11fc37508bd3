/*
 * Base for a list type in which contains and containsAll are built on indexOf, and iterator and
 * listIterator both start at index 0 through the subclass's listIterator(int). The abstract
 * one-letter methods are left to subclasses, and l puts them together by adding elements to the
 * object returned by m() and returning its i() result.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class PersistentList extends T2.e_2 implements N.b_2, Collection, g3.a_2 {
    @Override
    public final boolean contains(Object element) {
        // This relies on indexOf returning -1 when no element matches.
        return indexOf(element) != -1;
    }

    @Override
    public final boolean containsAll(Collection elements) {
        // An empty collection is contained in any list, this one included even when empty.
        if (elements.isEmpty()) {
            return true;
        }
        for (Object element : elements) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }

    public abstract PersistentList g(int index, Object element);

    public abstract PersistentList i(Object element);

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    /**
     * l adds every element of the collection to the object from m(), then returns that object's
     * i() result instead of this list.
     */
    public PersistentList l(Collection elements) {
        O.g_2 builder = m();
        builder.addAll(elements);
        return builder.i();
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    public abstract O.g_2 m();

    public abstract PersistentList n(O.b_2 predicate);

    public abstract PersistentList o(int index);

    public abstract PersistentList p(int index, Object element);

    @Override
    public final List subList(int fromIndex, int toIndex) {
        // fromIndex and toIndex are passed to the N.a_2 constructor unchecked.
        return new N.a_2(this, fromIndex, toIndex);
    }
}
