/*
 * Implements the route point DAO with SQL bound by hand over the shared Room database. Inserts go
 * through an insertion adapter that binds the seven IGPoint fields in column order. Deletes reuse
 * one shared prepared statement, and reads map every table row back into a new IGPoint. Each write
 * runs inside its own transaction.
 */
package raltavel.com.igcomponents.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import raltavel.com.igcomponents.model.IGPoint;

import java.util.ArrayList;
import java.util.List;

public class IGPointDao_Impl implements IGPointDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfIGPoint;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRoutePoints;

  public IGPointDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIGPoint = new EntityInsertionAdapter<IGPoint>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means inserting a point whose date equals a stored one fails with a constraint
        // error, and the surrounding transaction in addPoint writes nothing.
        return "INSERT OR ABORT INTO `ig_route_points1`(`lat`,`lng`,`altitude`,`speed`,`bearing`,`date`,`satelitesCount`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IGPoint value) {
        // Bind positions are 1-based and must follow the column list in createQuery; reordering
        // either side would store values in the wrong columns.
        stmt.bindDouble(1, value.getLat());
        stmt.bindDouble(2, value.getLng());
        stmt.bindDouble(3, value.getAltitude());
        stmt.bindDouble(4, value.getSpeed());
        stmt.bindDouble(5, value.getBearing());
        stmt.bindLong(6, value.getDate());
        stmt.bindLong(7, value.getSatelitesCount());
      }
    };
    this.__preparedStmtOfDeleteRoutePoints = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause this removes every stored point.
        final String _query = "DELETE FROM ig_route_points1";
        return _query;
      }
    };
  }

  @Override
  public void addPoint(IGPoint point) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfIGPoint.insert(point);
      // setTransactionSuccessful is reached only when the insert does not throw; otherwise
      // endTransaction rolls back and the exception propagates to the caller.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRoutePoints() {
    // The shared statement is released in the finally block, so it returns for reuse even when the
    // delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRoutePoints.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRoutePoints.release(_stmt);
    }
  }

  @Override
  public List<IGPoint> fetchRoutePoints() {
    // There is no ORDER BY, so rows come back in whatever order SQLite yields, not necessarily
    // sorted by date.
    final String _sql = "SELECT * FROM ig_route_points1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once before the loop, so the column order of SELECT
      // * does not matter; a missing column throws immediately.
      final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
      final int _cursorIndexOfAltitude = _cursor.getColumnIndexOrThrow("altitude");
      final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
      final int _cursorIndexOfBearing = _cursor.getColumnIndexOrThrow("bearing");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfSatelitesCount = _cursor.getColumnIndexOrThrow("satelitesCount");
      // The list is sized from the row count, and an empty table gives an empty list rather than
      // null.
      final List<IGPoint> _result = new ArrayList<IGPoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final IGPoint _item;
        _item = new IGPoint();
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        _item.setLng(_tmpLng);
        final double _tmpAltitude;
        _tmpAltitude = _cursor.getDouble(_cursorIndexOfAltitude);
        _item.setAltitude(_tmpAltitude);
        final float _tmpSpeed;
        // Speed and bearing are stored as REAL but read back as float, so any precision beyond a
        // float is lost on the round trip.
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final float _tmpBearing;
        _tmpBearing = _cursor.getFloat(_cursorIndexOfBearing);
        _item.setBearing(_tmpBearing);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final int _tmpSatelitesCount;
        _tmpSatelitesCount = _cursor.getInt(_cursorIndexOfSatelitesCount);
        _item.setSatelitesCount(_tmpSatelitesCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
