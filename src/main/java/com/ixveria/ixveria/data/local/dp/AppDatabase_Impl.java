/*
 * Implements the Room database behind two tables, ad_video_state and ad_assets. createOpenDelegate
 * gives Room the schema callbacks it runs when opening the file: it creates the tables on a fresh
 * file and checks the existing columns against the expected ones on open, and it supplies hooks
 * around migrations. createInvalidationTracker registers both tables so that writes can notify
 * observers, and clearAllTables empties them. The two DAO getters each build one instance the
 * first time they are called and share it, using double-checked locking on volatile fields.
 */
package com.ixveria.ixveria.data.local.dp;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.ixveria.ixveria.data.local.dp.dao.AdAssetsDao;
import com.ixveria.ixveria.data.local.dp.dao.AdAssetsDao_Impl;
import com.ixveria.ixveria.data.local.dp.dao.AdVideoStateDao;
import com.ixveria.ixveria.data.local.dp.dao.AdVideoStateDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO, null until the first adVideoStateDao call. It is volatile so that a thread reading
  // it outside the lock sees an instance another thread has fully built and published.
  private volatile AdVideoStateDao _adVideoStateDao;

  private volatile AdAssetsDao _adAssetsDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 1, as AppDatabase declares it, and this identity hash must change together
    // with the CREATE statements below. Room compares the hash stored in room_master_table against
    // this first string to decide whether the file on disk matches or needs a migration.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "d960112b79ea4820fb13b85df3ce5d9f", "bb76ca90a82db0ed3ebd37109dbafe11") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // adId is the primary key and videoUrl is the only nullable column. Names, types and
        // nullability here must match the expected columns in onValidateSchema, or every later
        // open fails validation.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ad_video_state` (`adId` INTEGER NOT NULL, `servedCount` INTEGER NOT NULL, `requiredCount` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `lastServedAt` INTEGER NOT NULL, `videoUrl` TEXT, PRIMARY KEY(`adId`))");
        // The literal is split across two strings that join to INTEGER NOT NULL for updatedAt.
        // adId is the primary key; all the URL and local-path columns may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ad_assets` (`adId` INTEGER NOT NULL, `forBigWindow` INTEGER NOT NULL, `videoUrl` TEXT, `videoLocalPath` TEXT, `photoUrl` TEXT, `photoLocalPath` TEXT, `qrUrl` TEXT, `qrLocalPath` TEXT, `updatedAt` INTEG" + "ER NOT NULL, PRIMARY KEY(`adId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row, holding the same hash the delegate
        // was built with, so a later open finds a matching identity.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd960112b79ea4820fb13b85df3ce5d9f')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ad_video_state`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ad_assets`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open so the invalidation tracker is set up on this connection before any
        // query observes the tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // With no FTS tables declared (the shadow-table map below is empty), there are normally no
        // sync triggers for this call to remove.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Each expected column records its name, type affinity, NOT NULL flag and primary-key
        // position (1 for adId, 0 otherwise), with no default. TableInfo.read loads what the file
        // actually holds. Any difference returns a failure whose message prints both sides.
        // Because ad_video_state is checked first, a mismatch there means ad_assets is never
        // compared.
        final Map<String, TableInfo.Column> _columnsAdVideoState = new HashMap<String, TableInfo.Column>(6);
        _columnsAdVideoState.put("adId", new TableInfo.Column("adId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdVideoState.put("servedCount", new TableInfo.Column("servedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdVideoState.put("requiredCount", new TableInfo.Column("requiredCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdVideoState.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdVideoState.put("lastServedAt", new TableInfo.Column("lastServedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdVideoState.put("videoUrl", new TableInfo.Column("videoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAdVideoState = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAdVideoState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdVideoState = new TableInfo("ad_video_state", _columnsAdVideoState, _foreignKeysAdVideoState, _indicesAdVideoState);
        final TableInfo _existingAdVideoState = TableInfo.read(connection, "ad_video_state");
        if (!_infoAdVideoState.equals(_existingAdVideoState)) {
          return new RoomOpenDelegate.ValidationResult(false, "ad_video_state(com.ixveria.ixveria.data.local.entity.AdVideoStateEntity).\n"
                  + " Expected:\n" + _infoAdVideoState + "\n"
                  + " Found:\n" + _existingAdVideoState);
        }
        // Same check for ad_assets across nine columns. Only adId, forBigWindow and updatedAt are
        // NOT NULL, so a file that allows null in one of those, or forbids it in a path column,
        // fails here.
        final Map<String, TableInfo.Column> _columnsAdAssets = new HashMap<String, TableInfo.Column>(9);
        _columnsAdAssets.put("adId", new TableInfo.Column("adId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdAssets.put("forBigWindow", new TableInfo.Column("forBigWindow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdAssets.put("videoUrl", new TableInfo.Column("videoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdAssets.put("videoLocalPath", new TableInfo.Column("videoLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdAssets.put("photoUrl", new TableInfo.Column("photoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdAssets.put("photoLocalPath", new TableInfo.Column("photoLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdAssets.put("qrUrl", new TableInfo.Column("qrUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdAssets.put("qrLocalPath", new TableInfo.Column("qrLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdAssets.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAdAssets = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAdAssets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdAssets = new TableInfo("ad_assets", _columnsAdAssets, _foreignKeysAdAssets, _indicesAdAssets);
        final TableInfo _existingAdAssets = TableInfo.read(connection, "ad_assets");
        if (!_infoAdAssets.equals(_existingAdAssets)) {
          return new RoomOpenDelegate.ValidationResult(false, "ad_assets(com.ixveria.ixveria.data.local.entity.AdAssetsEntity).\n"
                  + " Expected:\n" + _infoAdAssets + "\n"
                  + " Found:\n" + _existingAdAssets);
        }
        // Both tables matched, so the result is valid and carries no message.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables or views. The tracker therefore
    // watches only the two named tables.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, _viewTables, "ad_video_state", "ad_assets");
  }

  @Override
  public void clearAllTables() {
    // A first argument of false tells Room there are no foreign keys to account for while
    // deleting, matching the empty foreign-key sets used in validation.
    super.performClear(false, "ad_video_state", "ad_assets");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports, letting Room
    // check that the converters were supplied when the database is built.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AdVideoStateDao.class, AdVideoStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AdAssetsDao.class, AdAssetsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or steps are registered, so this method returns an empty set and
    // getAutoMigrations returns an empty list.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AdVideoStateDao adVideoStateDao() {
    // The unsynchronized read is the fast path once the DAO exists. The second null check inside
    // the lock stops a race. If two threads both see null, the first builds the DAO, and the
    // second then finds it set inside the lock and returns that same instance.
    if (_adVideoStateDao != null) {
      return _adVideoStateDao;
    } else {
      synchronized(this) {
        if(_adVideoStateDao == null) {
          _adVideoStateDao = new AdVideoStateDao_Impl(this);
        }
        return _adVideoStateDao;
      }
    }
  }

  @Override
  public AdAssetsDao adAssetsDao() {
    // Same pattern for the asset DAO. Both getters lock on this, so first-time creation of either
    // DAO waits for the other.
    if (_adAssetsDao != null) {
      return _adAssetsDao;
    } else {
      synchronized(this) {
        if(_adAssetsDao == null) {
          _adAssetsDao = new AdAssetsDao_Impl(this);
        }
        return _adAssetsDao;
      }
    }
  }
}
