/*
 * Room DAO for route points in table ig_route_points1: insert one, read all, delete all.
 */
package raltavel.com.igcomponents.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import raltavel.com.igcomponents.model.IGPoint

@Dao
interface IGPointDao {
    /**
     * Default Room conflict strategy aborts, so inserting a duplicate primary key throws.
     */
    @Insert
    fun addPoint(point: IGPoint)

    /**
     * No ORDER BY, so row order is not guaranteed.
     */
    @Query("SELECT * FROM ig_route_points1")
    fun fetchRoutePoints():List<IGPoint>

    @Query("DELETE FROM ig_route_points1")
    fun deleteRoutePoints()
}
