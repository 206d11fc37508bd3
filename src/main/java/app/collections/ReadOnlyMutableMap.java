package app.collections;

import java.util.Map;

import markers.MatchIteratorMarker;

public interface ReadOnlyMutableMap extends Map, MatchIteratorMarker {

    /**
     * Reverse of ReadOnlyMap.toReadOnlyMutableMap; together they convert both ways.
     */
    ReadOnlyMap toReadOnlyMap();
}
