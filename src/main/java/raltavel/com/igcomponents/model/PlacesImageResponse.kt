/*
 * Reply holder with an optional mapping object that lists PlaceImage entries.
 */
package raltavel.com.igcomponents.model

class PlacesImageResponse {
    var mapping: Mapping? = null

    class Mapping {
        var images: List<PlaceImage> = java.util.ArrayList()
    }
}
