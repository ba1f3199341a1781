/*
 * Reply holder for the region list, which defaults to an empty list rather than null.
 */
package raltavel.com.igcomponents.model

class PoiPolygonsResponse {
    var list: List<PoiPolygon> = java.util.ArrayList()
}
