/*
 * Joins Map with Kotlin's mutable-map marker and adds a conversion to ReadOnlyMutableMap.
 */
package app.collections;

import java.util.Map;

import kotlin.jvm.internal.markers.KMutableMap;

public interface ReadOnlyMap extends Map, KMutableMap {

    ReadOnlyMutableMap toReadOnlyMutableMap();
}
