/*
 * Stores and reads ad asset records in the ad_assets table through Room, as the implementation of
 * AdAssetsDao. Writes go through one insert adapter, whose bind step maps an AdAssetsEntity onto
 * the nine placeholders of an INSERT OR REPLACE statement. The read methods each prepare their own
 * SELECT and rebuild entities column by column. Every operation is passed to
 * DBUtil.performSuspending with a coroutine Continuation, so callers suspend instead of blocking;
 * reads pass the read-only flag and writes ask for a transaction. Each prepared statement is
 * closed in a finally block, so a failed step or column lookup still releases it.
 */
package com.ixveria.ixveria.data.local.dp.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.ixveria.ixveria.data.local.entity.AdAssetsEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdAssetsDao_Impl implements AdAssetsDao {
  // Database whose connections every method borrows through DBUtil.performSuspending; it is held
  // for the object's whole lifetime.
  private final RoomDatabase __db;

  // Insert adapter built once in the constructor and reused by every upsert call.
  private final EntityInsertAdapter<AdAssetsEntity> __insertAdapterOfAdAssetsEntity;

  public AdAssetsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfAdAssetsEntity = new EntityInsertAdapter<AdAssetsEntity>() {
      // Binds one entity to the 1-based placeholders in the same order as the column list in
      // createQuery; changing one side without the other writes values into the wrong columns.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement, AdAssetsEntity entity) {
        statement.bindLong(1, entity.getAdId());
        // SQLite has no boolean type, so forBigWindow is stored as 1 or 0, and the readers below
        // treat any nonzero value as true.
        final int _tmp = entity.getForBigWindow() ? 1 : 0;
        statement.bindLong(2, _tmp);
        // Each nullable string is stored as SQL NULL instead of being passed to bindText, which
        // expects a non-null value; the readers turn NULL back into null through isNull.
        if (entity.getVideoUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getVideoUrl());
        }
        if (entity.getVideoLocalPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getVideoLocalPath());
        }
        if (entity.getPhotoUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPhotoUrl());
        }
        if (entity.getPhotoLocalPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPhotoLocalPath());
        }
        if (entity.getQrUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getQrUrl());
        }
        if (entity.getQrLocalPath() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getQrLocalPath());
        }
        // updatedAt is written exactly as the entity carries it, since no clock is read here, so
        // the caller is responsible for setting it.
        statement.bindLong(9, entity.getUpdatedAt());
      }

      // OR REPLACE makes this an upsert: a row that clashes with an existing row on a unique or
      // primary key constraint is deleted and the new row is inserted. All nine columns are
      // therefore overwritten, including with nulls for fields left empty.
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `ad_assets` (`adId`,`forBigWindow`,`videoUrl`,`videoLocalPath`,`photoUrl`,`photoLocalPath`,`qrUrl`,`qrLocalPath`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }
    };
  }

  // Runs the adapter on a writable connection inside a transaction and completes with Unit; an
  // exception from the insert propagates through the continuation.
  @Override
  public Object upsert(final AdAssetsEntity item, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfAdAssetsEntity.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Looks up one row by adId on a read-only connection and completes with null when no row
  // matches; LIMIT 1 stops the read after the first match.
  @Override
  public Object getById(final int adId, final Continuation<? super AdAssetsEntity> $completion) {
    final String _sql = "SELECT * FROM ad_assets WHERE adId = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, adId);
        // Column positions are resolved by name from SELECT *, so the mapping does not depend on
        // the table's column order, but a missing column throws here before any row is read.
        final int _columnIndexOfAdId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "adId");
        final int _columnIndexOfForBigWindow = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forBigWindow");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "videoUrl");
        final int _columnIndexOfVideoLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "videoLocalPath");
        final int _columnIndexOfPhotoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "photoUrl");
        final int _columnIndexOfPhotoLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "photoLocalPath");
        final int _columnIndexOfQrUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qrUrl");
        final int _columnIndexOfQrLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qrLocalPath");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final AdAssetsEntity _result;
        if (_stmt.step()) {
          final int _tmpAdId;
          // adId is read as a 64-bit value and narrowed to int to fit the entity's constructor.
          _tmpAdId = (int) (_stmt.getLong(_columnIndexOfAdId));
          final boolean _tmpForBigWindow;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfForBigWindow));
          // Example: a stored 1 gives true and 0 gives false.
          _tmpForBigWindow = _tmp != 0;
          final String _tmpVideoUrl;
          // Checking isNull first returns a NULL column as a null field, mirroring how bind stored
          // it.
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          final String _tmpVideoLocalPath;
          if (_stmt.isNull(_columnIndexOfVideoLocalPath)) {
            _tmpVideoLocalPath = null;
          } else {
            _tmpVideoLocalPath = _stmt.getText(_columnIndexOfVideoLocalPath);
          }
          final String _tmpPhotoUrl;
          if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
            _tmpPhotoUrl = null;
          } else {
            _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl);
          }
          final String _tmpPhotoLocalPath;
          if (_stmt.isNull(_columnIndexOfPhotoLocalPath)) {
            _tmpPhotoLocalPath = null;
          } else {
            _tmpPhotoLocalPath = _stmt.getText(_columnIndexOfPhotoLocalPath);
          }
          final String _tmpQrUrl;
          if (_stmt.isNull(_columnIndexOfQrUrl)) {
            _tmpQrUrl = null;
          } else {
            _tmpQrUrl = _stmt.getText(_columnIndexOfQrUrl);
          }
          final String _tmpQrLocalPath;
          if (_stmt.isNull(_columnIndexOfQrLocalPath)) {
            _tmpQrLocalPath = null;
          } else {
            _tmpQrLocalPath = _stmt.getText(_columnIndexOfQrLocalPath);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // The arguments follow the entity constructor's parameter order, which has to stay in
          // step with the reads above.
          _result = new AdAssetsEntity(_tmpAdId,_tmpForBigWindow,_tmpVideoUrl,_tmpVideoLocalPath,_tmpPhotoUrl,_tmpPhotoLocalPath,_tmpQrUrl,_tmpQrLocalPath,_tmpUpdatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every row in a new list, which is empty when the table is empty; with no ORDER BY,
  // SQLite guarantees no particular row order.
  @Override
  public Object getAll(final Continuation<? super List<AdAssetsEntity>> $completion) {
    final String _sql = "SELECT * FROM ad_assets";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfAdId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "adId");
        final int _columnIndexOfForBigWindow = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forBigWindow");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "videoUrl");
        final int _columnIndexOfVideoLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "videoLocalPath");
        final int _columnIndexOfPhotoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "photoUrl");
        final int _columnIndexOfPhotoLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "photoLocalPath");
        final int _columnIndexOfQrUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qrUrl");
        final int _columnIndexOfQrLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qrLocalPath");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<AdAssetsEntity> _result = new ArrayList<AdAssetsEntity>();
        // step moves to the next row on each pass and returns false after the last row, which ends
        // the loop.
        while (_stmt.step()) {
          final AdAssetsEntity _item;
          final int _tmpAdId;
          _tmpAdId = (int) (_stmt.getLong(_columnIndexOfAdId));
          final boolean _tmpForBigWindow;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfForBigWindow));
          _tmpForBigWindow = _tmp != 0;
          final String _tmpVideoUrl;
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          final String _tmpVideoLocalPath;
          if (_stmt.isNull(_columnIndexOfVideoLocalPath)) {
            _tmpVideoLocalPath = null;
          } else {
            _tmpVideoLocalPath = _stmt.getText(_columnIndexOfVideoLocalPath);
          }
          final String _tmpPhotoUrl;
          if (_stmt.isNull(_columnIndexOfPhotoUrl)) {
            _tmpPhotoUrl = null;
          } else {
            _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl);
          }
          final String _tmpPhotoLocalPath;
          if (_stmt.isNull(_columnIndexOfPhotoLocalPath)) {
            _tmpPhotoLocalPath = null;
          } else {
            _tmpPhotoLocalPath = _stmt.getText(_columnIndexOfPhotoLocalPath);
          }
          final String _tmpQrUrl;
          if (_stmt.isNull(_columnIndexOfQrUrl)) {
            _tmpQrUrl = null;
          } else {
            _tmpQrUrl = _stmt.getText(_columnIndexOfQrUrl);
          }
          final String _tmpQrLocalPath;
          if (_stmt.isNull(_columnIndexOfQrLocalPath)) {
            _tmpQrLocalPath = null;
          } else {
            _tmpQrLocalPath = _stmt.getText(_columnIndexOfQrLocalPath);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item = new AdAssetsEntity(_tmpAdId,_tmpForBigWindow,_tmpVideoUrl,_tmpVideoLocalPath,_tmpPhotoUrl,_tmpPhotoLocalPath,_tmpQrUrl,_tmpQrLocalPath,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Completes with the number of rows. COUNT(*) always produces exactly one non-null row, so an
  // empty table yields 0 and the null branches are not reached.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM ad_assets";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // Column 0 is the only result column, and the long count is narrowed to an Integer.
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every row inside a write transaction; the single step runs the DELETE, which returns
  // no rows.
  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM ad_assets";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The list is empty because every entity field maps directly to an integer or text column.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
