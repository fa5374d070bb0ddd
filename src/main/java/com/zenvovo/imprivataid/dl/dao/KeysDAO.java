/*
 * Reads and deletes Key rows in the shared database by their description column, returning null,
 * an empty list or 0 when queries fail.
 */
package com.zenvovo.imprivataid.dl.dao;

import com.zenvovo.imprivataid.dl.DatabaseHelper;
import com.zenvovo.imprivataid.dl.models.Key;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KeysDAO extends BaseDAO {
	/**
	 * If several keys share a description, only the first one returned is used.
	 */
	public static Key getKey(String description) {
		Key key = null;
		try {
			List<Key> keys = DatabaseHelper.getInstance().getDao(Key.class).queryForEq("description", description);
			if (keys != null && !keys.isEmpty()) {
				key = keys.get(0);
			}
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Failed to retrieve key for description " + description, e);
		}
		return key;
	}

	/**
	 * On error the empty list created above is returned, never null.
	 */
	public static List<Key> getAllKeys() {
		List<Key> keys = new ArrayList<>();
		try {
			keys = DatabaseHelper.getInstance().getDao(Key.class).queryForAll();
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Failed to retrieve keys", e);
		}
		return keys;
	}

	/**
	 * Deletes every key whose description begins with "H" or "T" through LIKE prefix patterns;
	 * returns the deleted count, or 0 on error.
	 */
	public static int removeSecrets() {
		int count = 0;
		try {
			DeleteBuilder<Key, ?> deleteBuilder = DatabaseHelper.getInstance().getDao(Key.class).deleteBuilder();
			deleteBuilder.where()
					.like("description", "H" + "%")
					.or()
					.like("description", "T" + "%");
			count = deleteBuilder.delete();
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Failed to remove token secrets", e);
		}
		return count;
	}
}
