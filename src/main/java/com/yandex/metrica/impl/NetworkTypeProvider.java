/*
 * Reports the type name of the device's active network, such as "MOBILE", wrapped in a
 * NetworkInfoSnapshot, or returns null when there is no active network.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeProvider {

    public static NetworkInfoSnapshot getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here means no connection is active, so callers must handle a null snapshot.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null ? new NetworkInfoSnapshot(activeNetwork.getTypeName()) : null;
    }

    public static class NetworkInfoSnapshot {

        public final String type;

        NetworkInfoSnapshot(String type) {
            this.type = type;
        }
    }

}
