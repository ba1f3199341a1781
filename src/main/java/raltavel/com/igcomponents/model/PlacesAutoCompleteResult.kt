/*
 * Model of the Places autocomplete JSON: a list of predictions, each with its text and its place
 * id.
 */
package raltavel.com.igcomponents.model

import com.google.gson.annotations.SerializedName

/**
 * The Google Places autocomplete answer.
 */
class PlacesAutoCompleteResult {
    var predictions: List<Place> = java.util.ArrayList()

    class Place {
        var description: String = ""
        // Maps the snake_case JSON key place_id onto placeId.
        @SerializedName("place_id") var placeId: String = ""
    }
}
