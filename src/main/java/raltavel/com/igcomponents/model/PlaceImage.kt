package raltavel.com.igcomponents.model

/**
 * A registered picture: imageName is its FTP path ("uploads/<name>"), taken at lat/lng.
 */
class PlaceImage {
    /**
     * Empty until set; the uploads/ prefix is part of the value.
     */
    var imageName: String = ""
    var lat: Double = 0.0
    var lng: Double = 0.0
}
