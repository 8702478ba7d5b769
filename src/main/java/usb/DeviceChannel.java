package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import io.ByteBuffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

/**
 * Bulk-transfer channel on one claimed interface of a device; it may be read-only or write-only
 * depending on the endpoints found.
 */
public final class DeviceChannel extends AbstractInterruptibleChannel implements 
        ByteChannel, GatheringByteChannel, ScatteringByteChannel {

    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * The part of the last packet read that did not fit into its destination.
     */
    private ByteBuffer leftover;

    private DeviceChannel(UsbManager usbManager) {
        if (usbManager == null) {
            throw new IllegalArgumentException("UsbManager is null");
        }
        
        this.usbManager = usbManager;
    }

    public boolean isConnected() {
        return connection != null;
    }
    
    @Override
    protected void implCloseChannel() {
        if (connection != null) {
            // The claimed interface is released before the connection is closed.
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    /**
     * Reads bytes to buffer of specified length.
     * 
     * {@inheritDoc}
     */
    @Override
    public int read(ByteBuffer dst) throws ClosedChannelException {
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
        if (!isConnected()) {
            throw new NotYetConnectedException();
        }
        if (inEndpoint == null) {
            throw new NonReadableChannelException();
        }

        int count = 0;
        int remaining = dst.remaining();

        // An empty destination returns 0 without any transfer.
        if (remaining < 1) {
            return count;
        }

        // Data arrives in chunks of at most one maximum-size packet.
        final byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
        boolean success = false;

        try {
            begin();

            // Bytes left over from the last read come first.
            if (leftover != null) {
                int put = ByteBuffers.put(dst, leftover.array(), leftover.position(), leftover.remaining());
                leftover.position(leftover.position() + put);
                count += put;
            }
            
            // Keeps reading until dst is full. A zero-length transfer is retried; a negative
            // result, which includes the 500 ms timeout, ends the read with the bytes gathered so
            // far and still counts as success.
            while(dst.hasRemaining()) {
                int bytesRead = connection.bulkTransfer(inEndpoint, 
                        buffer, buffer.length, 500);
                
                if (bytesRead < 0) {
                    break;
                } else if (bytesRead > 0) {
                    int put = ByteBuffers.put(dst, buffer, 0, bytesRead);
                    count += put;
                    // What does not fit is kept for the next read.
                    leftover = ByteBuffer.wrap(buffer, put, bytesRead - put);
                }
            }
            
            success = true;
        } finally {
            end(success);
        }

        return count;
    }

    /**
     * Writes all bytes from buffer to bulk endpoint of device.
     * 
     * {@inheritDoc}
     */
    @Override
    public int write(ByteBuffer src) throws ClosedChannelException {
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
        if (!isConnected()) {
            throw new NotYetConnectedException();
        }
        if (outEndpoint == null) {
            throw new NonWritableChannelException();
        }

        int count = 0;
        int remaining = src.remaining();

        if (remaining < 1) {
            return count;
        }

        // Sends src in chunks of at most one maximum-size packet.
        final byte[] buffer = new byte[outEndpoint.getMaxPacketSize()];
        boolean success = false;

        try {
            begin();
            
            while (src.hasRemaining()) {
                int length = ByteBuffers.get(src, buffer);
                // A timeout of 0 waits without limit for each transfer.
                int bytesWritten = connection.bulkTransfer(outEndpoint, 
                        buffer, length, 0);
                
                if (bytesWritten < 0) {
                    break;
                } else if (bytesWritten > 0) {
                    count += bytesWritten;
                }
            }

            // end receives false when fewer bytes were written than src held.
            success = count == remaining;
        } finally {
            end(success);
        }

        return count;
    }

    /**
     * Connect to an interface of a usb device.
     * 
     * @param usbDevice Device to connect to.
     * @param interfaceId Index of the interface to claim.
     * @throws IOException If the specified device could not be connected to.
     * @throws AlreadyConnectedException If a device is already connected to.
     * @see UsbManager#requestPermission(android.hardware.usb.UsbDevice,
     *      android.app.PendingIntent)
     */
    public void connect(UsbDevice usbDevice, int interfaceId) throws IOException {
        if (usbDevice == null) {
            throw new IllegalArgumentException("UsbDevice is null");
        }
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
        if (isConnected()) {
            throw new AlreadyConnectedException();
        }

        boolean success = false;

        try {
            begin();

            // An out-of-range index raises IOException, not IllegalArgumentException.
            if (interfaceId >= 0 && interfaceId < usbDevice.getInterfaceCount()) {
                UsbInterface candidateInterface = usbDevice.getInterface(interfaceId);
                UsbEndpoint[] endpoints = UsbUtils.findEndpoints(candidateInterface, 
                        UsbConstants.USB_ENDPOINT_XFER_BULK);

                if (endpoints != null) {
                    for (UsbEndpoint endpoint : endpoints) {
                        if(outEndpoint != null && inEndpoint != null) {
                            break;
                        }

                        switch (endpoint.getDirection()) {
                            case UsbConstants.USB_DIR_OUT:
                                if (outEndpoint == null) {
                                    outEndpoint = endpoint;
                                }
                                break;
                            case UsbConstants.USB_DIR_IN:
                                if (inEndpoint == null) {
                                    inEndpoint = endpoint;
                                }
                                break;
                        }
                    }
                }

                // One direction is enough; the missing one makes read or write throw
                // NonReadableChannelException or NonWritableChannelException.
                if (outEndpoint == null && inEndpoint == null) {
                    throw new IOException("Could not find any endpoint");
                }

                usbInterface = candidateInterface;
                connection = usbManager.openDevice(usbDevice);

                if (connection == null) {
                    throw new IOException("Could not open device");
                }

                // force=true detaches any kernel driver bound to the interface before claiming it.
                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close();
                    connection = null;
                    throw new IOException("Could not claim an interface");
                }

                success = outEndpoint != null || inEndpoint != null;
            } else {
                throw new IOException("Invalid interface index: " + interfaceId);
            }
        } finally {
            end(success);
        }
    }

    /**
     * Reads bytes into buffers of specified length.
     * 
     * {@inheritDoc}
     */
    @Override
    public long read(ByteBuffer[] dsts) throws ClosedChannelException {
        return read(dsts, 0, dsts.length);
    }

    /**
     * Writes bytes from buffers to bulk endpoint of device.
     * 
     * {@inheritDoc}
     */
    @Override
    public long write(ByteBuffer[] srcs) throws ClosedChannelException {
        return write(srcs, 0, srcs.length);
    }

    /**
     * Reads bytes to subsequent buffers of specified length.
     * 
     * {@inheritDoc}
     */
    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws ClosedChannelException {
        long totalBytesRead = 0;

        // Each buffer goes through the single-buffer read, so its checks and 500 ms timeout apply
        // per buffer.
        for (int i = offset; i < offset + length; i++) {
            totalBytesRead += read(dsts[i]);
        }

        return totalBytesRead;
    }

    /**
     * Writes all bytes from subsequent buffers to bulk endpoint of device.
     * 
     * {@inheritDoc}
     */
    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws ClosedChannelException {
        long totalBytesWritten = 0;

        for (int i = offset; i < offset + length; i++) {
            totalBytesWritten += write(srcs[i]);
        }

        return totalBytesWritten;
    }

    /**
     * Creates a channel and connects it to the given interface of the device, if a device is given.
     * 
     * @param usbManager Usb manager.
     * @param usbDevice Device to connect to, or null.
     * @param interfaceId Index of the interface to claim.
     * @return Created channel.
     * @throws IOException If an I/O error occurs.
     */
    public static DeviceChannel open(UsbManager usbManager, UsbDevice usbDevice, int interfaceId) throws IOException {
        DeviceChannel deviceChannel = new DeviceChannel(usbManager);

        // With a null device the channel is returned open but unconnected.
        if (usbDevice != null) {
            deviceChannel.connect(usbDevice, interfaceId);
        }
        
        return deviceChannel;
    }
}
