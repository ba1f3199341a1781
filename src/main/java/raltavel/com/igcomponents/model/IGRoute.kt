/*
 * Describes a saved route: its points, id, name, length and time span; id, name and length are
 * bound to JSON keys through Gson's SerializedName.
 */
package raltavel.com.igcomponents.model

import com.google.gson.annotations.SerializedName

import java.util.Date

class IGRoute {
    var points : List<IGPoint> = java.util.ArrayList()
    @SerializedName("id") var id:String=""
    @SerializedName("name") var name:String = ""
    @SerializedName("length") var length:Float=0f
    var dateRouteStart: Date?=null
    var dateRouteEnd: Date?=null
    var details :String = ""
}
