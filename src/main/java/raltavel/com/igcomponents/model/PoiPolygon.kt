/*
 * A map region that can be passed between components as a Parcelable. The parcel constructor reads
 * the fields in the same order that writeToParcel writes them, and CREATOR rebuilds instances
 * through that constructor.
 */
package raltavel.com.igcomponents.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A region: lats and lngs are comma-joined in point order, colours are RRGGBB without '#' and
 * opacities run from 0 to 1.
 */
class PoiPolygon : Parcelable {
    var name: String = ""
    var description: String = ""
    var lats: String = ""
    var lngs: String = ""
    var contourColor: String = ""
    var contourOpacity: Double = 0.0
    /**
     * Held as a Float, unlike the Double opacities, so it is written with writeFloat and read with
     * readFloat.
     */
    var contourWeight: Float = 0f
    var fillColor: String = ""
    var fillOpacity: Double = 0.0

    constructor()

    /**
     * The read order must match writeToParcel field for field, because swapping two would shift
     * every later value. A null string reads back as empty.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        lats = parcel.readString() ?: ""
        lngs = parcel.readString() ?: ""
        contourColor = parcel.readString() ?: ""
        contourOpacity = parcel.readDouble()
        contourWeight = parcel.readFloat()
        fillColor = parcel.readString() ?: ""
        fillOpacity = parcel.readDouble()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(lats)
        parcel.writeString(lngs)
        parcel.writeString(contourColor)
        parcel.writeDouble(contourOpacity)
        parcel.writeFloat(contourWeight)
        parcel.writeString(fillColor)
        parcel.writeDouble(fillOpacity)
    }

    override fun describeContents(): Int {
        // No file descriptors are carried, so no contents flag is set.
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<PoiPolygon> {
        override fun createFromParcel(parcel: Parcel): PoiPolygon {
            return PoiPolygon(parcel)
        }

        override fun newArray(size: Int): Array<PoiPolygon?> {
            return arrayOfNulls(size)
        }
    }
}
