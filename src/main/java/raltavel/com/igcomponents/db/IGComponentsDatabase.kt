/*
 * Room database at schema version 1 with the single entity IGPoint. Room generates the concrete
 * class and the pointsDao accessor.
 */
package raltavel.com.igcomponents.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import raltavel.com.igcomponents.model.IGPoint

@Database(entities = [(IGPoint::class)], version = 1)
abstract class IGComponentsDatabase : RoomDatabase() {
    abstract fun pointsDao(): IGPointDao
}
