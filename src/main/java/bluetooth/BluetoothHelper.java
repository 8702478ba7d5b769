package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.util.ReflectionUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * RFCOMM sockets and bonding for Bluetooth printers.
 */
public final class BluetoothHelper {

    /**
     * Serial Port Profile service.
     */
    public static final UUID DEFAULT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Creates an RFCOMM socket that is not connected yet. A positive channel connects to that
     * RFCOMM channel directly; otherwise the channel is looked up by the service UUID.
     *
     * @param device Remote device.
     * @param channel RFCOMM channel, or 0 or less to use the service record.
     * @param secure True for an authenticated and encrypted link.
     * @param uuid Service UUID.
     * @return Unconnected socket.
     * @throws IOException If the socket could not be created.
     */
    public static BluetoothSocket createSocket(BluetoothDevice device, int channel, boolean secure, UUID uuid) throws IOException {
        if (channel > 0) {
            final BluetoothSocket socket = (BluetoothSocket)ReflectionUtils.invokeMethod(device,
                    secure ? "createRfcommSocket" : "createInsecureRfcommSocket",
                    new Class<?>[]{int.class}, channel);
            if (socket == null) {
                throw new IOException("Could not create socket on channel " + channel);
            }
            return socket;
        }

        return secure
                ? device.createRfcommSocketToServiceRecord(uuid)
                : device.createInsecureRfcommSocketToServiceRecord(uuid);
    }

    /**
     * Creates an RFCOMM socket and connects it.
     *
     * @return Connected socket.
     * @throws IOException If the connection failed.
     */
    public static BluetoothSocket connect(BluetoothDevice device, int channel, boolean secure, UUID uuid) throws IOException {
        final BluetoothSocket socket = createSocket(device, channel, secure, uuid);
        try {
            socket.connect();
        } catch (IOException ex) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw ex;
        }
        return socket;
    }

    /**
     * Removes the bond with the device.
     *
     * @return True if the removal was started.
     */
    public static boolean removeBond(BluetoothDevice device) {
        return Boolean.TRUE.equals(ReflectionUtils.invokeMethod(device, "removeBond"));
    }
}
