package com.zenvovo.imprivataid;

import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;

import com.zenvovo.appstorage.AppStorage;
import com.zenvovo.appstorage.IStorageDelegate;
import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.cloud.Cloud;
import com.zenvovo.cloud.controller.ICtsServiceDelegate;
import com.zenvovo.cloud.controller.credentials.CredentialStorage;
import com.zenvovo.common.BaseApp;
import com.zenvovo.epcs_mobile.ui.EpcsActivity;
import com.zenvovo.facial_biometric.ui.LivenessActivity;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.bl.features.FeaturesManager;
import com.zenvovo.imprivataid.bl.notifications.IidNotificationManager;
import com.zenvovo.imprivataid.bl.receivers.BluetoothReceiver;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.imprivataid.ui.activities.BaseActivity;
import com.zenvovo.imprivataid.utils.CrashHandler;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Application singleton. It holds the foreground activity, the CTS host and the client API
 * credential, and it wires the storage, cloud, face and EPCS modules to CryptoManager and
 * TokenManager.
 */
public class TheApp extends BaseApp {
	private String clientAPICredential;

	private BaseActivity foregroundActivity = null;

	private String ctsHost;

	public BaseActivity getForegroundActivity() {
		return foregroundActivity;
	}
	public void setForegroundActivity(BaseActivity foregroundActivity) {
		this.foregroundActivity = foregroundActivity;
	}
	/**
	 * Clears the field only when the caller is still the registered activity. A late call from an
	 * activity that has already been replaced cannot wipe out its successor.
	 */
	public void setForegroundActivityToNull(BaseActivity foregroundActivity) {
		if (this.foregroundActivity == foregroundActivity) {
			this.foregroundActivity = null;
		}
	}

	/**
	 * True only while some BaseActivity is registered through setForegroundActivity.
	 */
	public boolean isInForegroundMode() {
		return foregroundActivity != null;
	}

	public String getClientAPICredential() {
		return clientAPICredential;
	}

	public void finishFtux(){
		SharedPreferencesUtils.setBoolean("ftux_is_done", true);
	}

	public boolean isFtuxDone(){
		return SharedPreferencesUtils.getBoolean("ftux_is_done");
	}
	
	public String getCtsHost() {
		return ctsHost;
	}

	/**
	 * Set CTS URL for all future CTS calls.
	 * @param ctsHost CTS base URL
	 */
	public void setCtsHost(String ctsHost) {
		// Stored in memory, pushed to Cloud and persisted under "ctsHost", in that order. onCreate
		// reuses the saved value instead of the build default on later starts.
		Log.i(Workflow.app, "CTS host set to " + ctsHost);
		this.ctsHost = ctsHost;
		setupCloud(ctsHost);
		PreferencesDAO.save(new Preference("ctsHost", ctsHost));
	}

	public static TheApp getInstance() {
		return (TheApp) BaseApp.getInstance();
	}

	/**
	 * Helper method to check notification state of the system.
	 * @return true - notifications are enabled;
	 *         false - notifications are disabled;
	 */
	public boolean isNotificationEnabled() {
		AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = getApplicationInfo();
		String pkg = getApplicationContext().getPackageName();
		int uid = appInfo.uid;

		// Calls AppOpsManager.checkOpNoThrow by reflection with the OP_POST_NOTIFICATION op code.
		// Only MODE_ALLOWED counts as enabled.
		try {
			Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE,
					Integer.TYPE, String.class);
			// The field is static, so the object passed to get() is ignored.
			int opPostNotificationValue = (int) appOpsClass.getDeclaredField(OP_POST_NOTIFICATION).get(Integer.class);

			int value = (int) checkOpNoThrowMethod.invoke(appOpsManager, opPostNotificationValue, uid, pkg);
			return value == AppOpsManager.MODE_ALLOWED;
		} catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException | InvocationTargetException | IllegalAccessException exc) {
			Log.x(Workflow.push, "Failed to detect the status of the system notifications", exc);
		}

		// Any reflection failure is logged and reported as disabled.
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//region Initial App Setup
		Log.setupWithAppContext(this);

		clientAPICredential = CredentialStorage.getInstance().getClientAPICredentials();

		CrashHandler.initCrashHandler();

        // Keys are read, then AppStorage gets its CryptoManager delegate, then missing keys are
        // created. All of this runs before PreferencesDAO is read below.
        CryptoManager.readApplicationKeys();

		// initialize AppStorage with CryptoManager-backed delegate
		initAppStorage();

		//Creating app keys in case there are no keys in the hardware. Otherwise they will be ignored.
		CryptoManager.tryCreateApplicationKeys();

		// A saved host takes precedence. On the first start the build default is applied and
		// persisted through setCtsHost.
		Preference ctsHostPref = PreferencesDAO.getPreference("ctsHost");
		if (ctsHostPref != null) {
			ctsHost = ctsHostPref.getValue();
			// Calls setupCloud directly because the value is already stored, so it is not saved
			// again.
			setupCloud(ctsHost);
		} else {
			setCtsHost(BuildConfig.CTS_HOST);
		}

		//Register BluetoothReceiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// From Android 14 the export flag is passed explicitly. Older versions use the
			// two-argument overload.
			registerReceiver(new BluetoothReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(new BluetoothReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		}

		//endregion

		//Initialize notification channels
		IidNotificationManager.initializeNotifications();

		// Notify features manager that the app was created
		FeaturesManager.getInstance().onAppCreated(TokenManager.getInstance().isIMPRProvisioned());

		setupFaceAndEpcsModules();

		// Runs last, once the cloud and module delegates are in place.
		migrateRSAKeysIfNeeded();

		Log.d("Application created.");
	}

	/** Initialize AppStorage with a CryptoManager-backed storage delegate
	 */
	private void initAppStorage() {
		AppStorage.initialize(new IStorageDelegate() {
			@Override
			public byte[] decryptDBData(byte[] data) {
				return CryptoManager.decryptDBData(data);
			}

			@Override
			public byte[] encryptDBData(byte[] data) {
				return CryptoManager.encryptDBData(data);
			}

			@Override
			public void zeroizeKey(byte[] key) {
				CryptoManager.zeroizeKey(key);
			}

			@Override
			public byte[] signWithImprKey(byte[] data) {
				return CryptoManager.signWithImprKey(data);
			}

			@Override
			public byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) {
				return CryptoManager.aesDecrypt(data, key, iv);
			}

			@Override
			public boolean updateIMSYTokenData(String tokenId, Object data) {
				return TokenManager.getInstance().updateIMSYTokenData(tokenId, data);
			}
		});
	}

	/**
	 * If there is an enrolled IMPR token and the IMPR key needs migration, the IMPR RSA keys
	 * are migrated to 3072 bits after a short delay.
	 */
	private void migrateRSAKeysIfNeeded() {
		// Without an IMPR token there are no IMPR keys to migrate.
		if (!TokenManager.getInstance().isIMPRProvisioned()) {
			Log.i(Workflow.tokenMigration, "IMPR token is not provisioned. Skipping RSA keys migration.");
			return;
		}

		final boolean needToMigrate = CryptoManager.isImprKeyMigrationNeeded();
		if (needToMigrate) {
			Log.i(Workflow.tokenMigration, "About to start RSA keys migration.");
			// Posted to the main looper so migration starts after
			// RSA_KEYS_MIGRATION_START_DELAY_MS (10 000 ms, or 10 s), not during onCreate.
			getMainHandler().postDelayed(() -> {
				Log.i(Workflow.tokenMigration, "Starting RSA keys migration.");
				TokenManager.getInstance().migrateImprRSAKeysTo3072();
			}, RSA_KEYS_MIGRATION_START_DELAY_MS);
		} else {
			Log.i(Workflow.tokenMigration, "RSA keys migration is not needed.");
		}
	}

	/**
	 * Initialized internal cloud module with the given ctsUrl and sets needed up delegate methods
	 * @param ctsUrl cts base url string
	 */
	private void setupCloud(String ctsUrl) {
		try {
			// The delegate returns null for the IMPR token until one is provisioned. A host that
			// is not a valid URL only logs an error and leaves Cloud without this host.
			Cloud.setup(new URL(ctsUrl), new ICtsServiceDelegate() {
				@Override
				public String getImprToken() {
					if (TokenManager.getInstance().isIMPRProvisioned()) {
						return TokenManager.getInstance().getIMPRToken();
					}

					return null;
				}

				@Override
				public String buildJWT(HashMap<String, Object> params) {
					return CryptoManager.createJWT(params);
				}
			});
		} catch (MalformedURLException e) {
			Log.e(Workflow.app, "Can't setup Cloud module. Invalid CTS url: " + ctsUrl);
		}
	}

	/**
	 * Sets the crypto delegate used by the liveness (face authentication) and EPCS modules.
	 */
	private void setupFaceAndEpcsModules() {
		// One delegate instance is shared by LivenessActivity and EpcsActivity. The serial number
		// it returns is the IMPR token value.
		EpcsActivity.IDelegate epcsDelegate = new EpcsActivity.IDelegate() {
			@Override
			public String getImprSerialNumber() {
				if (TokenManager.getInstance().isIMPRProvisioned()) {
					return TokenManager.getInstance().getIMPRToken();
				}

				return null;
			}

			@Override
			public byte[] encryptWithImprEncryptedKey(byte[] data, byte[] key) {
				// AES key decryption using modern key encryption logic
				byte[] decryptedAesKey = CryptoManager.decryptWithImprKey(key);
				// A null or empty result means the current IMPR key could not unwrap the AES key,
				// so the RSA-2048 key is tried next.
				if (decryptedAesKey == null || decryptedAesKey.length == 0) {
					// In case AES key decryption fails, it should be possible that legacy 2048-sized RSA key was used for encryption of the AES key.
					// So, let consider this case and try to decrypt AES key again.
					decryptedAesKey = CryptoManager.decryptWithRSA2048ImprKey(key);
					if (decryptedAesKey == null || decryptedAesKey.length == 0) {
						Log.e(Workflow.app, "Decrypting data failed. Can't decrypt AES key with RSA2048 key.");
						return null;
					}
				}

				byte[] encryptedData = CryptoManager.encryptAes(data, decryptedAesKey);
				// The plain AES key is zeroized as soon as it has been used. If both unwraps fail,
				// the method returns null and no encryption happens.
				CryptoManager.zeroizeKey(decryptedAesKey);
				return encryptedData;
			}
		};
		LivenessActivity.setCryptoDelegate(epcsDelegate);
		EpcsActivity.setEpcsDelegate(epcsDelegate);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(Workflow.app, "Application terminated.");
	}

	public static BluetoothManager getBluetoothManager() {
		return getSysService(BluetoothManager.class);
	}

	public static <T> T getSysService(Class<T> type) {
		return getAppContext().getSystemService(type);
	}

	public static String getRString(int resId, Object... formatArgs) {
		return getAppContext().getResources().getString(resId, formatArgs);
	}

	/**
	 * Returns the main Handler instance.
	 */
	public static Handler getMainHandler() {
		return getInstance().getMainLooperHandler();
	}

	/**
	 * @return The app's shared preferences.
	 */
	public static SharedPreferences getAppPreferences() {
		return getAppContext().getSharedPreferences("IIDSettings", MODE_PRIVATE);
	}

	/**
	 * 10 000 ms = 10 s after onCreate.
	 */
	private static final Long RSA_KEYS_MIGRATION_START_DELAY_MS = 10000L;

	/**
	 * String token for checking OP_POST_NOTIFICATION flag with reflection.
	 */
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

	/**
	 * Name of the AppOpsManager method called with reflection.
	 */
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

}
