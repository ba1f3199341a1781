/*
 * Holds one recorded GPS fix (position, altitude, time, satellite count, speed, bearing) and lets
 * it travel inside Android Parcels, for example as an Intent extra. The parcel constructor must
 * read the fields in exactly the order writeToParcel writes them: lat, lng, altitude, speed, date,
 * satellite count, bearing.
 */
package raltavel.com.igcomponents.model

import android.os.Parcel
import android.os.Parcelable

class IGPoint : Parcelable {
    var lat : Double = 0.0
    var lng : Double = 0.0
    var altitude : Double = 0.0
    var date : Long = 0L
    var satelitesCount : Int = 0
    var speed : Float = 0f
    var bearing : Float = 0.0f

    constructor()

    /**
     * Speed is read before date, unlike the declaration order, to match writeToParcel; changing
     * the order in only one of the two shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        lat = parcel.readDouble()
        lng = parcel.readDouble()
        altitude = parcel.readDouble()
        speed = parcel.readFloat()
        date = parcel.readLong()
        satelitesCount = parcel.readInt()
        bearing = parcel.readFloat()
    }

    constructor(lat: Double, lng: Double, altitude: Double, date: Long, satelitesCount: Int, speed: Float, bearing: Float) : this() {
        this.lat = lat
        this.lng = lng
        this.altitude = altitude
        this.date = date
        this.satelitesCount = satelitesCount
        this.speed = speed
        this.bearing = bearing
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(lat)
        parcel.writeDouble(lng)
        parcel.writeDouble(altitude)
        parcel.writeFloat(speed)
        parcel.writeLong(date)
        parcel.writeInt(satelitesCount)
        parcel.writeFloat(bearing)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Android's Parcelable machinery finds it as the
     * class's static CREATOR field when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<IGPoint> {
        override fun createFromParcel(parcel: Parcel): IGPoint {
            return IGPoint(parcel)
        }

        override fun newArray(size: Int): Array<IGPoint?> {
            return arrayOfNulls(size)
        }
    }
}
