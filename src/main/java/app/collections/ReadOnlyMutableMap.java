/*
 * Joins Map with Kotlin's mapped-type marker and adds a conversion back to ReadOnlyMap.
 */
package app.collections;

import java.util.Map;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface ReadOnlyMutableMap extends Map, KMappedMarker {

    ReadOnlyMap toReadOnlyMap();
}
