package usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import io.StreamChannel;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;

/**
 * Stream-backed channel over an accessory's file descriptor; it stays unconnected until connect
 * succeeds.
 */
public final class AccessoryChannel extends StreamChannel {

    private UsbManager usbManager;
    private ParcelFileDescriptor descriptor;

    private AccessoryChannel(UsbManager usbManager) {
        if (usbManager == null) {
            throw new IllegalArgumentException("UsbManager is null");
        }

        this.usbManager = usbManager;
    }

    @Override
    public boolean isConnected() {
        return descriptor != null;
    }

    @Override
    protected void implCloseChannel() {
        // After the superclass closes, the descriptor is closed with errors ignored and cleared so
        // isConnected reports false.
        super.implCloseChannel();

        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ex) {
            } finally {
                descriptor = null;
            }
        }
    }

    /**
     * Connect to a usb accessory.
     * 
     * @param usbAccessory Accessory to connect to.
     * @throws IOException If the specified accessory could not be opened.
     * @throws AlreadyConnectedException If an accessory is already connected to.
     */
    public void connect(UsbAccessory usbAccessory) throws IOException {
        if (usbAccessory == null) {
            throw new IllegalArgumentException("UsbDevice is null");
        }
        // A closed channel reports ClosedChannelException before the already-connected check.
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
        if (isConnected()) {
            throw new AlreadyConnectedException();
        }

        boolean success = false;

        try {
            // begin and end make the blocking open interruptible; end receives false on any
            // failure.
            begin();
            descriptor = usbManager.openAccessory(usbAccessory);

            if (descriptor == null) {
                throw new IOException("Could not connect to usb accessory");
            }

            FileDescriptor fd = descriptor.getFileDescriptor();
            // Both streams share one descriptor, so closing it ends both directions.
            inputStream = new FileInputStream(fd);
            outputStream = new FileOutputStream(fd);

            success = true;
        } finally {
            end(success);
        }
    }

    /**
     * Creates a channel and connects it to the given accessory, if one is given.
     * 
     * @param usbManager Usb manager.
     * @param usbAccessory Accessory to connect to, or null.
     * @return Created channel.
     * @throws IOException If an I/O error occurs.
     */
    public static AccessoryChannel open(UsbManager usbManager, UsbAccessory usbAccessory) throws IOException {
        AccessoryChannel accessoryChannel = new AccessoryChannel(usbManager);

        // With a null accessory the channel is returned open but unconnected.
        if (usbAccessory != null) {
            accessoryChannel.connect(usbAccessory);
        }

        return accessoryChannel;
    }
}
