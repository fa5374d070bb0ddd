/*
 * Opens and versions the app's SQLite database through ORMLite. A first install creates every
 * table and seeds two vendor rows, while older databases are brought forward step by step in
 * onUpgrade. The DAO classes reach the database only through the shared instance from getInstance,
 * so the vendor descriptions seeded in onCreate must match the ones the token lookups query.
 */
package com.zenvovo.imprivataid.dl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.dl.models.BaseToken;
import com.zenvovo.imprivataid.dl.models.Certificate;
import com.zenvovo.imprivataid.dl.models.Key;
import com.zenvovo.imprivataid.dl.models.Preference;
import com.zenvovo.imprivataid.dl.models.Vendor;
import com.zenvovo.imprivataid.storage.sqlite.models.PedometerStep;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DB_NAME = "Zenvovo-ID.db";
	/**
	 * Raising this makes ORMLite call onUpgrade on existing databases; each new version needs its
	 * own step there and its schema in onCreate.
	 */
	private static final int DB_VERSION = 3;
	private static DatabaseHelper instance;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Lazily obtains the helper from OpenHelperManager and caches it; returns null, after logging,
	 * when the application object does not exist yet.
	 */
	public static DatabaseHelper getInstance() {
		if (instance == null) {
			if (TheApp.getInstance() != null) {
				instance = OpenHelperManager.getHelper(TheApp.getAppContext(), DatabaseHelper.class);
			} else {
				Log.e(Workflow.storage, "Failed to create dbHelper instance because TheApp was null");
			}
		}
		return instance;
	}

	/**
	 * Deletes the database file by name; a failed delete is only logged, so callers get no signal.
	 */
	public static void removeDB() {
		File file = TheApp.getAppContext().getDatabasePath(DB_NAME);
		if (file.exists()) {
			Log.i(Workflow.storage, "Removing DB File...");
			if (file.delete()) {
				Log.i(Workflow.storage, "DB File successfully removed.");
			} else {
				Log.w(Workflow.storage, "DB File failed to be removed.");
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// create all of our tables
			TableUtils.createTable(connectionSource, Key.class);
			TableUtils.createTable(connectionSource, Preference.class);
			TableUtils.createTable(connectionSource, BaseToken.class);
			TableUtils.createTable(connectionSource, Vendor.class);
			TableUtils.createTable(connectionSource, Certificate.class);
			TableUtils.createTable(connectionSource, PedometerStep.class);

			// add our vendors
			final Vendor impr = new Vendor("zenvovo");
			// The descriptions "zenvovo" and "symantec" are the keys TokensDAO uses, via
			// VendorDAO, to find each token type's vendor.
			final Vendor mobio = new Vendor("symantec");
			getDao(Vendor.class).create(impr);
			getDao(Vendor.class).create(mobio);
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Error creating database", e);
			// Wrapping in the unchecked android SQLException lets the error leave onCreate, whose
			// signature cannot throw the checked one.
			throw new android.database.SQLException("Error creating database: " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.i(Workflow.storage, "Upgrading database from  version " + oldVersion + " to " + newVersion);
		try {
			// Steps are cumulative: from version 1 both blocks run in order, from version 2 only
			// the second, so a step for version 4 would go last as oldVersion < 4.
			if (oldVersion < 2) {
				Log.i(Workflow.storage, "Upgrading database to version 2");
				getDao(BaseToken.class).executeRaw("ALTER TABLE `Tokens` ADD COLUMN TokenData VARCHAR;");
				TableUtils.createTable(connectionSource, Certificate.class);
				final Vendor mobio = new Vendor("symantec");
				getDao(Vendor.class).create(mobio);
				Log.i(Workflow.storage, "Database upgraded to version 2");
			}
			if (oldVersion < 3) {
				TableUtils.createTable(connectionSource, PedometerStep.class);
				Log.i(Workflow.storage, "Database upgraded to version 3");
			}
		} catch (SQLException e) {
			// Errors are logged and rethrown, so the upgrade is rolled back and the failed step is
			// retried on a later open.
			Log.x(Workflow.storage, "Error upgrading database from version " + oldVersion + " to " + newVersion, e);
			throw new android.database.SQLException("Error upgrading database: " + e.getMessage());
		}
	}
}
