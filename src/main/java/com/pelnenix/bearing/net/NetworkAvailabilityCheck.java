/*
 * Answers whether a network is connected by asking the system ConnectivityManager through the
 * application context. It also relays the system's connectivity changes as an in-process local
 * broadcast. isOnline gives the same answer as isNetworkAvailable.
 */
package com.pelnenix.bearing.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Whether the device has a network, and the local broadcast com.pelnenix.networkChanged each time
 * its connectivity changes.
 */
public class NetworkAvailabilityCheck {

    /** Sent through LocalBroadcastManager when the connectivity changed. */
    public static final String NETWORK_CHANGED = "com.pelnenix.networkChanged";

    /** @return whether a network is connected */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationDelegate.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the answer is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** @return whether the app can reach the hub now, i.e. a network is connected */
    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    /** Turns the system's connectivity changes into com.pelnenix.networkChanged, from now on. */
    public static void startWatching(Context context) {
        // Call this once: each call registers another receiver, which stays registered as long as
        // the given context lives and relays every change on its own.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The relayed intent carries no extras, so listeners have to call
                // isNetworkAvailable themselves to learn the new state.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NETWORK_CHANGED));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
