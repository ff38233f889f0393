// Stand-in for the Baidu map SDK's Marker: the type a marker click hands to its listener.
package com.baidu.mapapi.map;

/**
 * Empty here; the SDK's Marker holds position and icon.
 */
public class Marker {
}
