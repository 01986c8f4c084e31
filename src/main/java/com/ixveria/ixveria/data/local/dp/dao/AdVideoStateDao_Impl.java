/*
 * Stores per-ad video serving state in the ad_video_state table through Room, as the
 * implementation of AdVideoStateDao. upsert writes a whole AdVideoStateEntity through an INSERT OR
 * REPLACE adapter built once in the constructor. getById and getAll rebuild entities from the six
 * columns, deleteCompletedOlderThan prunes finished rows, and clearAll empties the table. All work
 * runs through DBUtil.performSuspending, read-only for queries and in a transaction for writes,
 * and every prepared statement is closed in finally.
 */
package com.ixveria.ixveria.data.local.dp.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.ixveria.ixveria.data.local.entity.AdVideoStateEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdVideoStateDao_Impl implements AdVideoStateDao {
  private final RoomDatabase __db;

  // Insert adapter shared by all upsert calls; its bind order must match the column list in
  // createQuery.
  private final EntityInsertAdapter<AdVideoStateEntity> __insertAdapterOfAdVideoStateEntity;

  public AdVideoStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfAdVideoStateEntity = new EntityInsertAdapter<AdVideoStateEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final AdVideoStateEntity entity) {
        // adId, the two counts and lastServedAt are bound as longs, and completed becomes 1 or 0
        // because SQLite has no boolean type.
        statement.bindLong(1, entity.getAdId());
        statement.bindLong(2, entity.getServedCount());
        statement.bindLong(3, entity.getRequiredCount());
        final int _tmp = entity.getCompleted() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getLastServedAt());
        // A null videoUrl is stored as SQL NULL; it is the only nullable value bound here.
        if (entity.getVideoUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getVideoUrl());
        }
      }

      // OR REPLACE overwrites a conflicting row wholesale. A caller that only wants to raise
      // servedCount must still pass an entity carrying every other current value, or those columns
      // are reset to whatever the entity holds.
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `ad_video_state` (`adId`,`servedCount`,`requiredCount`,`completed`,`lastServedAt`,`videoUrl`) VALUES (?,?,?,?,?,?)";
      }
    };
  }

  // Writes on a writable connection inside a transaction and completes with Unit.
  @Override
  public Object upsert(final AdVideoStateEntity state,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfAdVideoStateEntity.insert(_connection, state);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Completes with the stored state for adId, or with null if no row exists.
  @Override
  public Object getById(final int adId,
      final Continuation<? super AdVideoStateEntity> $completion) {
    final String _sql = "SELECT * FROM ad_video_state WHERE adId = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, adId);
        final int _columnIndexOfAdId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "adId");
        final int _columnIndexOfServedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "servedCount");
        final int _columnIndexOfRequiredCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requiredCount");
        final int _columnIndexOfCompleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completed");
        final int _columnIndexOfLastServedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastServedAt");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "videoUrl");
        final AdVideoStateEntity _result;
        if (_stmt.step()) {
          final int _tmpAdId;
          // adId and both counts are read as longs and narrowed to int for the entity constructor.
          _tmpAdId = (int) (_stmt.getLong(_columnIndexOfAdId));
          final int _tmpServedCount;
          _tmpServedCount = (int) (_stmt.getLong(_columnIndexOfServedCount));
          final int _tmpRequiredCount;
          _tmpRequiredCount = (int) (_stmt.getLong(_columnIndexOfRequiredCount));
          final boolean _tmpCompleted;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCompleted));
          // Any nonzero stored value reads back as completed, so 1 gives true and 0 gives false.
          _tmpCompleted = _tmp != 0;
          final long _tmpLastServedAt;
          _tmpLastServedAt = _stmt.getLong(_columnIndexOfLastServedAt);
          final String _tmpVideoUrl;
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          _result = new AdVideoStateEntity(_tmpAdId,_tmpServedCount,_tmpRequiredCount,_tmpCompleted,_tmpLastServedAt,_tmpVideoUrl);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<AdVideoStateEntity>> $completion) {
    // Rows with equal lastServedAt come back in no guaranteed order relative to each other.
    final String _sql = "SELECT * FROM ad_video_state ORDER BY lastServedAt DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfAdId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "adId");
        final int _columnIndexOfServedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "servedCount");
        final int _columnIndexOfRequiredCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requiredCount");
        final int _columnIndexOfCompleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completed");
        final int _columnIndexOfLastServedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastServedAt");
        final int _columnIndexOfVideoUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "videoUrl");
        // An empty table yields an empty list; the most recently served row comes first.
        final List<AdVideoStateEntity> _result = new ArrayList<AdVideoStateEntity>();
        while (_stmt.step()) {
          final AdVideoStateEntity _item;
          final int _tmpAdId;
          _tmpAdId = (int) (_stmt.getLong(_columnIndexOfAdId));
          final int _tmpServedCount;
          _tmpServedCount = (int) (_stmt.getLong(_columnIndexOfServedCount));
          final int _tmpRequiredCount;
          _tmpRequiredCount = (int) (_stmt.getLong(_columnIndexOfRequiredCount));
          final boolean _tmpCompleted;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfCompleted));
          _tmpCompleted = _tmp != 0;
          final long _tmpLastServedAt;
          _tmpLastServedAt = _stmt.getLong(_columnIndexOfLastServedAt);
          final String _tmpVideoUrl;
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null;
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl);
          }
          _item = new AdVideoStateEntity(_tmpAdId,_tmpServedCount,_tmpRequiredCount,_tmpCompleted,_tmpLastServedAt,_tmpVideoUrl);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes only rows marked completed whose lastServedAt is strictly below the cutoff, and keeps
  // incomplete rows whatever their age. Example: with a cutoff of 5000, a completed row served at
  // 4999 is deleted and one served at 5000 is kept. The cutoff is compared directly with the
  // stored lastServedAt values, so it must use the same time unit as those values.
  @Override
  public Object deleteCompletedOlderThan(final long olderThanMs,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM ad_video_state WHERE completed = 1 AND lastServedAt < ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThanMs);
        // A single step runs the DELETE; it returns no rows, and the method does not report how
        // many rows were removed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every state row, completed or not, inside a write transaction.
  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM ad_video_state";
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

  // The list is empty because every field maps to an integer or text column without conversion.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
