/*
 * Looks up one reachable node that advertises a capability, using a GoogleApiClient that
 * WearManager also uses. connect() registers this object's callbacks and connects, and onConnected
 * starts an asynchronous CapabilityApi query. Whichever event ends the attempt (the query result,
 * a suspension or a failure) unregisters the callbacks before it tells the listener.
 */
package rocketstartups.wearshared;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Iterator;

/**
 * Connects the client once and tells the listener of one reachable node that advertises the
 * capability, or that there is none; it then stops listening to the client.
 */
public class NodeConnection implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public interface NodeListener {
        void onNodeConnected(Node node);

        void onNodeDisconnected();
    }

    private final GoogleApiClient googleApiClient;
    private final String capability;
    private final NodeListener listener;

    NodeConnection(GoogleApiClient googleApiClient, String capability, NodeListener listener) {
        this.googleApiClient = googleApiClient;
        this.capability = capability;
        this.listener = listener;
    }

    /**
     * Registering before connect() means the connection outcome cannot arrive before this object
     * is listening.
     */
    void connect() {
        googleApiClient.registerConnectionCallbacks(this);
        googleApiClient.registerConnectionFailedListener(this);
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.CapabilityApi.getCapability(googleApiClient, capability, CapabilityApi.FILTER_REACHABLE)
                .setResultCallback(result -> {
                    // Unregistering first keeps a later reconnect of the shared client from
                    // starting a second query.
                    stopListening();
                    // A failed status gives null, so it ends the same way as an empty node set, in
                    // onNodeDisconnected; of several nodes, only the first from the set's iterator
                    // is reported.
                    Iterator<Node> nodes = result.getStatus().isSuccess()
                            ? result.getCapability().getNodes().iterator() : null;
                    if (nodes != null && nodes.hasNext()) {
                        listener.onNodeConnected(nodes.next());
                    } else {
                        listener.onNodeDisconnected();
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        stopListening();
        listener.onNodeDisconnected();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopListening();
        listener.onNodeDisconnected();
    }

    /**
     * Only this object's callbacks are removed; the ones WearManager registered for its caller
     * stay on the client.
     */
    private void stopListening() {
        googleApiClient.unregisterConnectionCallbacks(this);
        googleApiClient.unregisterConnectionFailedListener(this);
    }
}
