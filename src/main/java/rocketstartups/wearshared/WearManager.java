/*
 * Owns one GoogleApiClient with the Wearable API, shared by data listening and node lookups.
 * connect() may run many times, from addDataListener, from initNodeConnection and from callers,
 * and the caller ends the connection with disconnect().
 */
package rocketstartups.wearshared;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Holds one GoogleApiClient for the Wearable API, through which data items and nodes are reached.
 */
public class WearManager {

    private final GoogleApiClient googleApiClient;

    public WearManager(Context context) {
        googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
    }

    /**
     * Connects as well, so data items are delivered even before anything else uses the client.
     */
    public void addDataListener(DataApi.DataListener listener) {
        Wearable.DataApi.addListener(googleApiClient, listener);
        connect();
    }

    public void connect() {
        googleApiClient.connect();
    }

    public void disconnect() {
        googleApiClient.disconnect();
    }

    /**
     * Connects and reports a reachable node that advertises the capability; the callbacks are
     * optional and registered on the client when given.
     */
    public void initNodeConnection(NodeConnection.NodeListener listener, String capability,
                                   GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                   GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Callbacks passed here stay registered after the lookup ends, unlike NodeConnection's
        // own, so they keep hearing every later connection change of the client.
        if (connectionCallbacks != null) {
            googleApiClient.registerConnectionCallbacks(connectionCallbacks);
        }
        if (connectionFailedListener != null) {
            googleApiClient.registerConnectionFailedListener(connectionFailedListener);
        }
        // The NodeConnection is not kept here; the client's registrations refer to it until its
        // first outcome unregisters it.
        new NodeConnection(googleApiClient, capability, listener).connect();
    }
}
