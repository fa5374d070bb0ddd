/*
 * Stores and looks up Preference rows by description in the shared database, turning SQL failures
 * into logged false, null or empty results.
 */
package com.zenvovo.imprivataid.dl.dao;

import com.zenvovo.imprivataid.dl.DatabaseHelper;
import com.zenvovo.imprivataid.dl.models.Preference;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PreferencesDAO extends BaseDAO {
	/**
	 * Unlike BaseDAO.save, this uses createOrUpdate, so a preference whose id already exists is
	 * updated instead of inserted; returns false for null or on error.
	 */
	public static boolean save(Preference preference) {

		if (preference != null) {
			try {
				DatabaseHelper.getInstance().getDao(Preference.class).createOrUpdate(preference);
				return true;
			} catch (SQLException e) {
				Log.x(Workflow.storage, "Failed to save preference", e);
			}
		}

		return false;
	}

	/**
	 * Returns the first preference with the given description, or null.
	 */
	public static Preference getPreference(String description) {
		Preference pref = null;

		try {
			List<Preference> prefs = DatabaseHelper.getInstance().getDao(Preference.class).queryForEq("description", description);
			if (prefs != null && !prefs.isEmpty()) {
				pref = prefs.get(0);
			}
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Failed to retrieve preference for description " + description, e);
		}

		return pref;
	}

	/**
	 * Returns an empty list rather than null when the query fails.
	 */
	public static List<Preference> getAllPreferences() {
		List<Preference> prefs = new ArrayList<>();
		try {
			prefs = DatabaseHelper.getInstance().getDao(Preference.class).queryForAll();
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Failed to retrieve preferences", e);
		}
		return prefs;
	}
}
