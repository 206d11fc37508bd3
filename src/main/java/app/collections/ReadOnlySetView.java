package app.collections;

import java.util.Collection;

import markers.MatchIteratorMarker;

/**
 * Declares no members; only narrows ReadOnlySet with the marker again.
 */
public interface ReadOnlySetView extends ReadOnlySet, Collection, MatchIteratorMarker {
}
