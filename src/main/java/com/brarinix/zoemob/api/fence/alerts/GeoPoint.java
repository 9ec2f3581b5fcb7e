/*
 * Holds one polygon vertex or test point as mutable latitude and longitude doubles, which Polygon
 * reads and writes directly.
 */
package com.brarinix.zoemob.api.fence.alerts;

public final class GeoPoint {
    public double latitude;
    public double longitude;
}
