/*
 * Reports connectivity from validated internet networks on cellular, Wi-Fi, Ethernet or Bluetooth
 * transports, both as one-off checks and as a LiveData stream. The checks scan all networks
 * through ConnectivityManager and keep those with both the INTERNET and VALIDATED capabilities.
 * The LiveData registers a network callback only while it has active observers; it posts true for
 * each available network and false once its set of known networks becomes empty. Without a
 * ConnectivityManager the checks report no network, while the stream reports connected on each
 * activation.
 */
package com.ralvevo.naroureader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    /**
     * True when at least one network passes the filter in activeNetworkCapabilities.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailableNew(context);
    }

    /**
     * Reflects whether any validated internet network uses Wi-Fi, not whether the Wi-Fi radio is
     * on; a connected but unvalidated Wi-Fi network counts as disabled.
     */
    public static boolean isWifiDisabled(Context context) {
        return !isWifiEnableNew(context);
    }

    private static boolean isNetworkAvailableOld(Context context) {
        NetworkInfo info = networkInfo(context);
        return info != null && info.isConnected();
    }

    private static boolean isWifiEnableOld(Context context) {
        NetworkInfo info = networkInfo(context);
        return (info != null && info.isConnected())
                && ((ConnectivityManager.TYPE_WIFI == info.getType())
                || (ConnectivityManager.TYPE_WIMAX == info.getType()));
    }

    private static NetworkInfo networkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    private static boolean isNetworkAvailableNew(Context context) {
        return !activeNetworkCapabilities(context).isEmpty();
    }

    private static boolean isWifiEnableNew(Context context) {
        for (NetworkCapabilities networkCapabilities : activeNetworkCapabilities(context)) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the one-off filter and by the callback request, so both consider the same
     * transports.
     */
    private static final int[] ALLOWED_TRANSPORT_TYPES = new int[]{
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_BLUETOOTH};

    private static List<NetworkCapabilities> activeNetworkCapabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return Collections.emptyList();
        Network[] networks = cm.getAllNetworks();
        List<NetworkCapabilities> capabilitiesList = new ArrayList<>(networks.length);
        for (Network network : networks) {
            if (network == null) continue;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null || !isAllowedCapabilities(capabilities)) {
                continue;
            }
            boolean activeInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

            // Both are needed: INTERNET says the network should reach the internet, and VALIDATED
            // says the system's connectivity check passed on it.
            if (activeInternet && validated) {
                capabilitiesList.add(capabilities);
            }
        }
        return capabilitiesList;
    }

    private static boolean isAllowedCapabilities(NetworkCapabilities capabilities) {
        for (final int type : ALLOWED_TRANSPORT_TYPES) {
            if (capabilities.hasTransport(type)) {
                return true;
            }
        }
        return false;
    }

    public static LiveData networkState(Context context) {
        return new NetworkStateLiveData(context);
    }

    /**
     * Holds no value until the first post, which comes from a callback, or at once when there is
     * no ConnectivityManager.
     */
    private static class NetworkStateLiveData extends LiveData<Boolean> {
        private final NetworkStateMonitor	monitor;

        @Override
        protected void onActive() {
            super.onActive();
            // Registering on the first active observer and unregistering after the last keeps the
            // system callback alive only while someone listens.
            monitor.registerObserver();
        }

        @Override
        protected void onInactive() {
            super.onInactive();
            monitor.unregisterObserver();
        }

        private NetworkStateLiveData(Context context) {
            ConnectionObserver observer = new ConnectionObserver() {
                @Override
                public void onConnect() {
                    // postValue is used because network callbacks arrive off the main thread.
                    NetworkStateLiveData.this.postValue(Boolean.TRUE);
                }

                @Override
                public void onDisconnect() {
                    NetworkStateLiveData.this.postValue(Boolean.FALSE);
                }
            };
            monitor = new NetworkStateMonitorImpl(context, observer);
        }
    }

    private static class NetworkStateMonitorImpl
            extends ConnectivityManager.NetworkCallback
            implements NetworkStateMonitor {
        private final ConnectivityManager connectivityManager;
        private final boolean isAlwaysTrue;
        private final ConnectionObserver observer;
        private final NetworkRequest networkRequest;
        /**
         * Used as a set of currently available networks; each value is its own key, which keeps
         * the key reachable while it is in the set.
         */
        private final WeakHashMap<Network, Object> availableNetwork;

        private NetworkStateMonitorImpl(Context context, ConnectionObserver observer) {
            // Uses the application context so the monitor does not hold an activity.
            connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Fixed at construction; it decides how every later register and unregister call
            // behaves.
            isAlwaysTrue = connectivityManager == null;
            this.observer = observer;
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            for (final int type : ALLOWED_TRANSPORT_TYPES) {
                // Adding several transports makes the request match networks that have any one of
                // them.
                builder.addTransportType(type);
            }
            networkRequest = builder.build();
            availableNetwork = new WeakHashMap<>();
        }

        @Override
        public void registerObserver() {
            if (isAlwaysTrue) {
                observer.onConnect();
            } else {
                connectivityManager.registerNetworkCallback(networkRequest, this);
            }
        }

        @Override
        public void unregisterObserver() {
            if (isAlwaysTrue) {
                return;
            }
            // Clearing the set lets the next registration rebuild it from the onAvailable calls
            // the system sends for networks already present.
            connectivityManager.unregisterNetworkCallback(this);
            synchronized (availableNetwork) {
                availableNetwork.clear();
            }
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            // Connect is reported before the network is recorded, and each repeated onAvailable
            // posts true again.
            observer.onConnect();
            synchronized (availableNetwork) {
                availableNetwork.isEmpty();
                availableNetwork.put(network, network);
            }
        }

        // Reports a disconnect only once the last known network is lost.
        @Override
        public void onLost(@NonNull Network network) {
            boolean isEmpty;
            synchronized (availableNetwork) {
                availableNetwork.remove(network);
                // Read under the same lock as the removal, so the check sees the set as it stood
                // right after this removal.
                isEmpty = availableNetwork.isEmpty();
            }
            if (isEmpty) {
                observer.onDisconnect();
            }
        }

    }

    /**
     * Start and stop hooks driven by the LiveData's active state.
     */
    public interface NetworkStateMonitor {
        void registerObserver();

        void unregisterObserver();
    }

    /**
     * Callbacks through which the monitor reports connection changes.
     */
    public interface ConnectionObserver {
        void onConnect();

        void onDisconnect();
    }
}
