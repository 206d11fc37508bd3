package app.collections;

import java.util.Collection;
import java.util.Set;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Declares no members; joins Set with KMappedMarker.
 */
public interface ReadOnlySet extends Set, Collection, KMappedMarker {
}
