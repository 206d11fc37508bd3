package app.collections;

import java.util.Collection;
import java.util.Set;

import markers.MatchIteratorMarker;

/**
 * Declares no members; joins Set with MatchIteratorMarker.
 */
public interface ReadOnlySet extends Set, Collection, MatchIteratorMarker {
}
