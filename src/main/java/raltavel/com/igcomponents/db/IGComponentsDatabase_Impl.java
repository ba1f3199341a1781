/*
 * Room database at schema version 1 holding one table of route points keyed by timestamp.
 * createOpenHelper installs a callback that creates the table on first open. The same callback
 * checks, after a migration, that the stored table still has the expected layout, and records the
 * open database for the invalidation tracker. pointsDao lazily creates one IGPointDao_Impl over
 * this database and shares it among callers.
 */
package raltavel.com.igcomponents.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class IGComponentsDatabase_Impl extends IGComponentsDatabase {
  private volatile IGPointDao _iGPointDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // date is the primary key, so two points with the same date cannot coexist; the DAO's
        // INSERT OR ABORT makes the second insert fail.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ig_route_points1` (`lat` REAL NOT NULL, `lng` REAL NOT NULL, `altitude` REAL NOT NULL, `speed` REAL NOT NULL, `bearing` REAL NOT NULL, `date` INTEGER NOT NULL, `satelitesCount` INTEGER NOT NULL, PRIMARY KEY(`date`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here matches the first hash passed to RoomOpenHelper below.
        // RoomOpenHelper compares the stored hash with it when an existing file is opened, to
        // detect a schema that does not match this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7ccab5e4bdf6611bb61a6e9c729820a5\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the data table is dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `ig_route_points1`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker and the registered callbacks run, so
        // both see the database that has just opened.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The expected layout mirrors the CREATE statement: all seven columns are NOT NULL, and
        // only date has primary-key position 1.
        final HashMap<String, TableInfo.Column> _columnsIGRoutePoints1 = new HashMap<String, TableInfo.Column>(7);
        _columnsIGRoutePoints1.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsIGRoutePoints1.put("lng", new TableInfo.Column("lng", "REAL", true, 0));
        _columnsIGRoutePoints1.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0));
        _columnsIGRoutePoints1.put("speed", new TableInfo.Column("speed", "REAL", true, 0));
        _columnsIGRoutePoints1.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0));
        _columnsIGRoutePoints1.put("date", new TableInfo.Column("date", "INTEGER", true, 1));
        _columnsIGRoutePoints1.put("satelitesCount", new TableInfo.Column("satelitesCount", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIGRoutePoints1 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIGRoutePoints1 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIGRoutePoints1 = new TableInfo("ig_route_points1", _columnsIGRoutePoints1, _foreignKeysIGRoutePoints1, _indicesIGRoutePoints1);
        final TableInfo _existingIGRoutePoints1 = TableInfo.read(_db, "ig_route_points1");
        // Any difference in a column's type, nullability or key position, or in foreign keys or
        // indices, aborts opening. The message lists the expected layout and the one found.
        if (! _infoIGRoutePoints1.equals(_existingIGRoutePoints1)) {
          throw new IllegalStateException("Migration didn't properly handle ig_route_points1(raltavel.com.igcomponents.model.IGPoint).\n"
                  + " Expected:\n" + _infoIGRoutePoints1 + "\n"
                  + " Found:\n" + _existingIGRoutePoints1);
        }
      }
    }, "7ccab5e4bdf6611bb61a6e9c729820a5", "370c177aea7704f0930cc2592cf71002");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "ig_route_points1");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the delete, checkpoint and vacuum below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ig_route_points1`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and a VACUUM reclaim the freed space.
      // VACUUM is skipped while an outer transaction is still open, because SQLite refuses to
      // vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public IGPointDao pointsDao() {
    // Double-checked locking on the volatile field: once the DAO exists no lock is taken, and the
    // second check inside the lock stops two racing threads from each building their own DAO.
    if (_iGPointDao != null) {
      return _iGPointDao;
    } else {
      synchronized(this) {
        if(_iGPointDao == null) {
          _iGPointDao = new IGPointDao_Impl(this);
        }
        return _iGPointDao;
      }
    }
  }
}
