/*
 * Ignores the given context and always returns an empty list.
 */
package app.startup2

import android.content.Context

class ContextInitializer : (Context) -> Any {
    override fun invoke(context: Context): Any = emptyList<Any>()
}
