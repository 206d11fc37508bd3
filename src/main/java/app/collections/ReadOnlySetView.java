/*
 * Adds no members; only narrows ReadOnlySet to a distinct view type.
 */
package app.collections;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface ReadOnlySetView extends ReadOnlySet, Collection, KMappedMarker {
}
