package bluetooth;

import android.bluetooth.BluetoothSocket;

import io.StreamChannel;

import java.io.IOException;

/**
 * Stream-backed channel over a connected Bluetooth socket.
 */
public final class BluetoothChannel extends StreamChannel {

    private BluetoothSocket socket;

    private BluetoothChannel(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    protected void implCloseChannel() {
        super.implCloseChannel();

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            } finally {
                socket = null;
            }
        }
    }

    /**
     * Creates a channel on the given connected socket.
     *
     * @param socket Connected socket.
     * @return Created channel.
     * @throws IOException If the socket streams could not be obtained.
     */
    public static BluetoothChannel open(BluetoothSocket socket) throws IOException {
        if (socket == null) {
            throw new IllegalArgumentException("Socket is null");
        }

        return new BluetoothChannel(socket);
    }
}
