package app.collections;

import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Declares no members; joins List with KMappedMarker.
 */
public interface ReadOnlyList extends List, Collection, KMappedMarker {
}
