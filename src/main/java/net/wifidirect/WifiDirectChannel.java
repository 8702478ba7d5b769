/*
 * Connects this device to a Wi-Fi Direct peer by MAC address using push-button setup, then returns
 * a TCP channel to the group owner. open builds a connector, registers it for connection-change
 * broadcasts, asks the manager to connect, and waits on the connector's monitor for up to 30
 * seconds. A broadcast that reports a connected network makes the connector request connection
 * info. A formed group stores that info and wakes the waiter, and a refused connect request sets
 * failed and wakes it too. The receiver is unregistered on every exit path before the socket is
 * opened.
 */
package net.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

/**
 * Connects to a Wi-Fi Direct peer given by its MAC address and opens a TCP channel to the group
 * owner's address on the given port.
 */
public final class WifiDirectChannel extends BroadcastReceiver
        implements WifiP2pManager.ActionListener, WifiP2pManager.ConnectionInfoListener {

    /**
     * How long open waits, in milliseconds, for a formed group or a failure.
     */
    private static final long TIMEOUT = 30000;

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Set only once a group is formed; read and written under this object's monitor, which open
     * waits on.
     */
    private WifiP2pInfo info;
    private boolean failed;

    private WifiDirectChannel(Context context) {
        manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager != null) {
            // Manager callbacks and broadcasts arrive on the main looper, so a call to open on the
            // main thread would block the very callbacks that end its wait.
            channel = manager.initialize(context, Looper.getMainLooper(), null);
        }
    }

    /**
     * Connects to the peer and opens the channel.
     *
     * @param context Context.
     * @param address MAC address of the peer.
     * @param port Port of the printer.
     * @return Connected channel.
     * @throws IOException If the peer could not be connected to.
     */
    public static ByteChannel open(Context context, String address, int port) throws IOException {
        if (address == null) {
            throw new IOException("Wi-Fi Direct device not set");
        }

        final Context appContext = context.getApplicationContext();
        final WifiDirectChannel connector = new WifiDirectChannel(appContext);
        if (connector.channel == null) {
            throw new IOException("Wi-Fi Direct not supported");
        }

        final WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = address;
        config.wps.setup = WpsInfo.PBC;

        // Registered before connect is called, so no connection-change broadcast sent after the
        // request is missed.
        appContext.registerReceiver(connector, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        try {
            synchronized (connector) {
                // connect is called while open holds the monitor, so a callback that comes back
                // early blocks on synchronized until wait releases it, and its notifyAll is never
                // lost.
                connector.manager.connect(connector.channel, config, connector);

                final long end = System.currentTimeMillis() + TIMEOUT;
                long left;
                // The deadline is rechecked after every wakeup, so a spurious or unrelated wakeup
                // only shortens the next wait; for example, 12 s in, the next wait is at most 18
                // s.
                while (connector.info == null && !connector.failed && (left = end - System.currentTimeMillis()) > 0) {
                    connector.wait(left);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the thread's interrupt flag before the interrupt is reported as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", ex);
        } finally {
            appContext.unregisterReceiver(connector);
        }

        // Reached on timeout, after a failed connect request, or when the group has no owner
        // address.
        if (connector.info == null || connector.info.groupOwnerAddress == null) {
            throw new IOException("Could not connect to Wi-Fi Direct device " + address);
        }

        return SocketChannel.open(new InetSocketAddress(connector.info.groupOwnerAddress, port));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null && networkInfo.isConnected()) {
            manager.requestConnectionInfo(channel, this);
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        synchronized (this) {
            if (info != null && info.groupFormed) {
                this.info = info;
                notifyAll();
            }
        }
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(int reason) {
        synchronized (this) {
            failed = true;
            notifyAll();
        }
    }
}
