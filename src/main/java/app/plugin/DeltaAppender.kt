/*
 * Collects streamed delta content into a shared StringBuilder, one call per delta.
 */
package app.plugin

import api.Delta

internal class DeltaAppender(private val field: Int, private val target: StringBuilder) : (Delta) -> Unit {
    override fun invoke(d: Delta) {
        // Deltas with null content add nothing.
        when (field) { 0 -> d.content?.let { target.append(it) }; else -> d.content?.let { target.append(it) } } 
    }
}
