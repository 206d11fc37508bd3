package app.collections;

import java.util.Map;

import markers.MutableMapMarker;

public interface ReadOnlyMap extends Map, MutableMapMarker {

    /**
     * Converts to the mutable-map counterpart, which converts back through toReadOnlyMap.
     */
    ReadOnlyMutableMap toReadOnlyMutableMap();
}
