package app.collections;

import java.util.Collection;
import java.util.List;

import markers.MatchIteratorMarker;

/**
 * Declares no members; joins List with MatchIteratorMarker.
 */
public interface ReadOnlyList extends List, Collection, MatchIteratorMarker {
}
