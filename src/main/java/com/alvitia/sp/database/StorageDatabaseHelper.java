/*
 * Opens the app's SQLite database through OrmLite, creates the StorageModel table when the
 * database is first created, and hands out cached DAOs for that table. Both getters build their
 * DAO on first call and reuse it until close clears the cache, so a getter called after close
 * builds a fresh one.
 */
package com.alvitia.sp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.alvitia.sp.model.StorageModel;

import java.sql.SQLException;

public class StorageDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "qksp.db";
	private static final int DATABASE_VERSION = 1;
	private Dao<StorageModel, Integer> storageDao = null;
	private RuntimeExceptionDao<StorageModel, Integer> storageRuntimeDao = null;

	public StorageDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, StorageModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public Dao<StorageModel, Integer> getDao() {
		if (this.storageDao == null) {
			try {
				this.storageDao = getDao(StorageModel.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.storageDao;
	}

	public RuntimeExceptionDao<StorageModel, Integer> getStorageDataDao() {
		if (this.storageRuntimeDao == null) {
			// Unlike getDao, nothing is caught here, so a failure reaches the caller as an
			// unchecked exception.
			this.storageRuntimeDao = getRuntimeExceptionDao(StorageModel.class);
		}
		return this.storageRuntimeDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		super.close();
		storageDao = null;
		storageRuntimeDao = null;
	}

}
