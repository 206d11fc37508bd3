/*
 * A one-argument function object where mode selects either a membership test against collection or
 * an in-place retainAll on the argument.
 */
package app.util

class CollectionFilter(
  private val mode: Int,
  private val collection: Collection<Any?>,
  ) : Function1<Any?, Any> {
  override fun invoke(any: Any?): Any {
    return when(mode) {
      0 -> collection.contains(any)

      1 -> collection.contains(any)

      else -> (any as MutableList<Any?>).retainAll(collection)
    }
  }
}
