/*
 * Builds a p_2 whose a starts filled with putAll from initialExtras' a.
 */
package app.extras

import androidx.lifecycle.p_2

class ViewModelExtras(initialExtras: p_2 = EmptyExtras.instance) : p_2() {
    init {
        a.putAll(initialExtras.a)
    }
}
