/*
 * Turns a list of locale wrappers into an Android LocaleList, then either wraps it in a LocaleSpan
 * or sets it on a text paint. Both methods run the same steps: collect field a of each element,
 * turn the collection into a Locale array, copy that array, and build the LocaleList from the
 * copy.
 */
package M0;

import K0.b_2;

import L0.e_2;

import T2.n_2;

import android.os.LocaleList;
import android.text.style.LocaleSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public final class a_2 {
    /**
     * Shared instance; the class has no other fields, so calls through it share no state.
     */
    public static final a_2 a = new a_2();

    /**
     * Wraps the platform locales of the given list in a LocaleSpan.
     */
    public final Object a(b_2 localeList) {
        // The result of n_2.P only sets the initial capacity of the list, so it affects allocation
        // but not the contents.
        Collection collection = new ArrayList<>(n_2.P(localeList, 10));
        Iterator iterator = localeList.iterator();
        while (iterator.hasNext()) {
            collection.add(((K0.a_2) iterator.next()).a);
        }
        Locale[] locales = (Locale[]) collection.toArray(new Locale[0]);
        Locale[] localesCopy = Arrays.copyOf(locales, locales.length);
        // LocaleList throws IllegalArgumentException when a locale repeats, so the input must not
        // hold the same locale twice; an empty input gives an empty list.
        LocaleList list = new LocaleList(localesCopy);
        return new LocaleSpan(list);
    }

    /**
     * Sets the platform locales of the given list on the text paint.
     */
    public final void b(e_2 textPaint, b_2 localeList) {
        Collection collection = new ArrayList<>(n_2.P(localeList, 10));
        Iterator iterator = localeList.iterator();
        while (iterator.hasNext()) {
            collection.add(((K0.a_2) iterator.next()).a);
        }
        Locale[] locales = (Locale[]) collection.toArray(new Locale[0]);
        Locale[] localesCopy = Arrays.copyOf(locales, locales.length);
        textPaint.setTextLocales(new LocaleList(localesCopy));
    }
}
