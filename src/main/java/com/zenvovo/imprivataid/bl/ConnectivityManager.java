/*
 * Tracks whether the device has an Internet-capable network and tells subscribers when that status
 * changes. Status comes from two sources, both routed through setStatus: a system network callback
 * registered at construction, and an on-demand check of the active network. setStatus drops
 * repeats and notifies every subscriber. When the new status is ctsOnline, it also posts work to
 * the main handler that activates Internet-dependent features and runs a CTS health check.
 */
package com.zenvovo.imprivataid.bl;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.features.FeaturesManager;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.common.ICompletionResultListener;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.HashSet;
import java.util.Set;

public class ConnectivityManager {

    public enum Status {
        /**
         * Instance has just been created and hasn't got connection status info yet
         */
        unknown,
        /**
         * Device is disconnected from network
         */
        noConnection,
        /**
         * Device is just connected to network and nothing' known about CTS
         */
        ctsOnline;

        public boolean isValid() {
            return this != unknown;
        }

        /**
         * This is the same test as isCtsOnline: unknown and noConnection both count as
         * unavailable.
         */
        public boolean isConnectionAvailable() {
            return this == ctsOnline;
        }

        public boolean isCtsOnline() {
            return this == ctsOnline;
        }
    }

    public interface IConnectivityChangeListener {
        void onConnectionChanged(Status newStatus);
    }

    /**
     * Holder class: the JVM creates the instance when getInstance first touches it, and class
     * initialization guarantees that happens once.
     */
    private static class Singleton {
        private static ConnectivityManager sInstance = new ConnectivityManager();
    }

    public static ConnectivityManager getInstance() {
        return Singleton.sInstance;
    }

    private Status mStatus = Status.unknown;
    /**
     * Because this is a HashSet, subscribing the same listener twice keeps one entry and it is
     * notified once per change; iteration order is not defined.
     */
    private Set<IConnectivityChangeListener> mListeners = new HashSet<>();

    private ConnectivityManager() {
        Log.d(Workflow.connectivity, "ConnectivityManager has been instantiated");
        startMonitoringInternetAvailability();
        checkInternetConnectionAsync(null);
    }

    public void startMonitoringInternetAvailability() {
        // A non-null callback means monitoring has already been set up, so repeat calls return
        // without registering a second callback.
        if (networkCallback != null) {
            Log.i(Workflow.connectivity, "Monitoring Internet availability already started.");
            return;
        }

        createNetworkCallback();

        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) TheApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

       // Exceptions from both the unregister and the register call are only logged, not thrown, so
       // construction continues either way.
       try { cm.unregisterNetworkCallback(networkCallback);
       }
    catch (Exception e)
    {
        Log.w(Workflow.connectivity, "Failed to unregister network callback" + e);
    }
 try{     cm.registerNetworkCallback(networkRequest, networkCallback);
     }
        catch (Exception e)
        {
            Log.w(Workflow.connectivity, "Failed to register network callback" + e);
        }
    }
    private android.net.ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Holds the networks reported by onAvailable and not yet lost, so onLost can keep the status
     * online while another network remains.
     */
    private final Set<Network> mAvailableNetworks = new HashSet<>();

    private void createNetworkCallback() {
        networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(Workflow.connectivity, "Network available");
                mAvailableNetworks.add(network);
                setStatus(Status.ctsOnline);
            }

            @Override
            public void onLost(Network network) {
                Log.i(Workflow.connectivity, "Network lost");
                mAvailableNetworks.remove(network);
                // Example: with Wi-Fi and cellular both available, losing Wi-Fi leaves one network
                // in the set and the status stays ctsOnline. Losing cellular as well empties the
                // set and switches to noConnection.
                if (mAvailableNetworks.isEmpty()) {
                    setStatus(Status.noConnection);
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                Log.i(Workflow.connectivity, "Network capabilities changed");
                // This decision looks only at the network whose capabilities changed and does not
                // consult mAvailableNetworks.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    Log.i(Workflow.connectivity, "Network is connected to the Internet");
                    setStatus(Status.ctsOnline);
                } else {
                    Log.i(Workflow.connectivity, "Network is not connected to the Internet");
                    setStatus(Status.noConnection);
                }
            }
        };
    }

    public void subscribeForConnectivityChanges(IConnectivityChangeListener listener) {
        boolean added = mListeners.add(listener);
        if (added) {
            Log.i(Workflow.connectivity, listener.toString() + " successfully subscribed for connection changes.");
        } else {
            Log.i(Workflow.connectivity, listener.toString() + " is already subscribed for connection changes.");
        }
    }

    public void checkInternetConnectionAsync(ICompletionResultListener<Status> listener) {
        Log.i(Workflow.connectivity, "Checking status for Internet connection");
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) TheApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        Status status;
        // Non-null link properties for the active network count as online. The method runs
        // synchronously, so the listener is called before it returns.
        LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
        if (linkProperties != null) {
            status = Status.ctsOnline;
        } else {
            status = Status.noConnection;
        }

        setStatus(status);

        if (listener != null) {
            listener.onComplete(status);
        }
    }

    public final Status getConnectionStatus() {
        return mStatus;
    }

    private void setStatus(Status newStatus) {
        // Repeated statuses are dropped, so a second onAvailable while already ctsOnline notifies
        // no one and starts no second health check.
        if (newStatus == mStatus) {
            return;
        }

        Log.i(Workflow.connectivity, "Update CTS connection status: " + newStatus);
        mStatus = newStatus;

        for (IConnectivityChangeListener l : mListeners) {
            l.onConnectionChanged(mStatus);
        }

        if (mStatus.isConnectionAvailable()) {
            // Runs on the main thread after all listeners have been notified, whichever thread
            // called setStatus.
            TheApp.getMainHandler().post(() -> {
                FeaturesManager.getInstance().activateFeaturesIfEnabledForCapability(Capability.internet);
                CommunicationLayerFacade.ctsHealthCheck(null);
            });
        }
    }
}
