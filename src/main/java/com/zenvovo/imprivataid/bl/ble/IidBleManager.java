/*
 * A process-wide singleton that ties BLE advertising and communication to the foreground service
 * lifecycle. start and stop only ask IidForegroundService to start or stop. The service's started
 * and stopped callbacks then build or tear down the advertiser and IidBleCommunication. It also
 * owns the auth service UUID, created once and kept in preferences, and a cached check for
 * offloaded BLE support.
 */
package com.zenvovo.imprivataid.bl.ble;

import android.bluetooth.BluetoothAdapter;

import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.IidForegroundService;
import com.zenvovo.imprivataid.sensors.domain.StepCounterController;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.UUID;

public final class IidBleManager implements IidForegroundService.IServiceLifecycleListener
{


    private static final String HFASUPPORT = "hfasupport";
    /**
     * May be null on devices without Bluetooth; startBLE refuses to run unless it exists and is
     * enabled.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    private IidBleCommunication mBleCommunication;
    private IidBleAdvertiser mBleAdvertiser;
    /**
     * Lazily filled copy of the persisted UUID; only getAuthServiceUUID assigns it.
     */
    private UUID mAuthServiceUUID;

    //  region Singleton
    public static IidBleManager getInstance()
    {
        // The JVM initialises Singleton, and so runs the constructor, once on first access.
        return IidBleManager.Singleton.sInstance;
    }

    /**
     * Ctor.
     */
    private IidBleManager()
    {
        mBluetoothAdapter = TheApp.getBluetoothManager().getAdapter();
        if(mBluetoothAdapter == null) // TODO remove and solve
        {
            Log.i(Workflow.bluetooth, "Bluetooth adapter is null");
        }

        // static registration of services
        IidForegroundService.addListener(StepCounterController.getInstance(TheApp.getAppContext()));
        // Listeners are registered in the constructor, so service lifecycle events fired before
        // the first getInstance call reach neither of them; StepCounterController is notified
        // before BLE starts.
        IidForegroundService.addListener(this);
    }
    //endregion

    public UUID getAuthServiceUUID()
    {
        // Retrieve UUID from preferences for future sessions
        if(this.mAuthServiceUUID != null)
        {
            return this.mAuthServiceUUID;
        }
        else
        {
            // retrieving UUID from local storage - if doesn't exist create new Guid
            String keyUUID = "authServiceUUID";
            // A stored value is reused across restarts so the advertised UUID stays stable; if
            // none exists, a random UUID is saved first.
            Preference entity = PreferencesDAO.getPreference(keyUUID);

            if(entity == null)
            {
                UUID newUUID = UUID.randomUUID();
                entity = new Preference(keyUUID, newUUID.toString());
                PreferencesDAO.save(entity);
            }

            // Throws if the stored preference does not hold a valid UUID string.
            this.mAuthServiceUUID = UUID.fromString(entity.getValue());

            return this.mAuthServiceUUID;
        }
    }

    public boolean isHfaSupportedOnDevice()
    {
        // return value: if to enable FMP services or not...

        // if BT not enable - return false
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // look in cache
            if (SharedPreferencesUtils.isTagExist(HFASUPPORT)) {
                // Once an answer is cached it is returned without rechecking the hardware, and no
                // path here clears it.
                Log.d(Workflow.bluetooth, "Retrieving HFASupport from preferences: " + SharedPreferencesUtils.getBoolean(HFASUPPORT));
                return SharedPreferencesUtils.getBoolean(HFASUPPORT);
            }

            // else check if has filtering and bacthesupports..
            boolean hasBatching = true;
            {
                if (!mBluetoothAdapter.isOffloadedFilteringSupported())
                {
                    Log.w(Workflow.bluetooth, "Offloaded filtering not supported");
                    // Both offloaded filtering and scan batching are required, so either one
                    // missing makes the result false.
                    hasBatching = false;
                }
            }

            {
                if (!mBluetoothAdapter.isOffloadedScanBatchingSupported())
                {
                    Log.w(Workflow.bluetooth, "Offloaded scan batching not supported");
                    hasBatching = false;
                }
            }

            // caching
            Log.d(Workflow.bluetooth, "Caching HFASupport to preferences: " + Boolean.toString(hasBatching));
            SharedPreferencesUtils.setBoolean(HFASUPPORT, hasBatching);

            return hasBatching;
        }

        // With the adapter missing or off it returns false without caching, so the check runs
        // again after Bluetooth is enabled.
        return false;
    }

    @Override
    public void onForegroundServiceStarted() {
        startBLE();
    }

    @Override
    public void onForegroundServiceStopped() {
        stopBLE();
    }

    public void start()
    {
        // This looks at the local BLE objects, not the service, so a running service whose BLE
        // start was refused still gets a start request, which startIfNotActive then ignores.
        if(isActive())
        {
            Log.w(Workflow.bluetooth, "Ignoring activate call as BLE service is already running");
        }
        else
        {
           IidForegroundService.startIfNotActive();
        }
    }

    public void stop()
    {
        if(!isActive())
        {
            Log.w(Workflow.bluetooth, "Ignoring deactivate call as BLE service is not running");
        }
        else
        {
            IidForegroundService.stopifActive();
        }
    }

    private boolean isActive()
    {
        return (mBleCommunication != null && mBleAdvertiser != null);
    }

    private void startBLE()
    {
        if(!isHfaSupportedOnDevice())
        {
            Log.e(Workflow.bluetooth, "Trying to start auth without HFA support, canceling startBLE");
            return;
        }

        if(!isBluetoothAdapterOn())
        {
            Log.e(Workflow.bluetooth, "Trying to start auth without Bluetooth adapter turned on, canceling startBLE");
            return;
        }

        Log.d(Workflow.bluetooth, "IidBleManager.startBLE");
        if (!isBluetoothAdapterOn())
        {
            mBluetoothAdapter.enable(); // TODO Test!
        }

        // Reused when present; otherwise it is created and started once.
        if(mBleCommunication == null) {
            mBleCommunication = new IidBleCommunication();
            mBleCommunication.start(); // TODO move to advertising started callback???
        }
        mBleCommunication.setSelectedCentral(null); //Clear cache for new opening

        if(mBleAdvertiser == null)
        {
            mBleAdvertiser = new IidBleAdvertiser();
        }
        // Called on every startBLE, so a repeated start restarts advertising, which first stops
        // the previous set.
        mBleAdvertiser.startAdvertising();
    }

    /**
     * Advertising stops before communication is cleaned up, and both fields are nulled so isActive
     * turns false and the next start builds fresh objects.
     */
    private void stopBLE() {
        if (mBleAdvertiser != null) {
            mBleAdvertiser.stopAdvertising();
            mBleAdvertiser = null;
            Log.i(Workflow.bluetooth, "StoppedAdvertising");
        }
        if (mBleCommunication != null) {
            mBleCommunication.clean();
            mBleCommunication = null;
        }
    }

    public boolean isBluetoothAdapterOn()
    {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    //region Inner - Singleton
    private static class Singleton
    {
        private static IidBleManager sInstance = new IidBleManager();
    }
    //endregion


}
