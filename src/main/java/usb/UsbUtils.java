package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class UsbUtils {

    /**
     * Returns the first device of the given class, or the first device at all if the class is
     * negative.
     */
    public static UsbDevice findDeviceByClass(UsbManager usbManager, int deviceClass) {
        // getDeviceList returns a map with no defined order, so with several matches, which one is
        // returned is unspecified.
        for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // A negative class acts as a wildcard.
            if (deviceClass < 0 || usbDevice.getDeviceClass() == deviceClass) {
                return usbDevice;
            }
        }
        return null;
    }

    /**
     * Returns the first out endpoint (index 0) and the first in endpoint (index 1) of the given
     * type; missing endpoints are null.
     */
    public static UsbEndpoint[] findEndpoints(UsbInterface usbInterface, int endpointType) {
        // Slot 0 holds the out endpoint, slot 1 the in endpoint; the array always has two slots,
        // with null for a direction that was not found.
        UsbEndpoint[] endpoints = new UsbEndpoint[2];
        int maxEndpoints = usbInterface.getEndpointCount();

        for (int i = 0; i < maxEndpoints; i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);

            if (endpoint.getType() == endpointType) {
                switch (endpoint.getDirection()) {
                    case UsbConstants.USB_DIR_OUT:
                        if (endpoints[0] == null) {
                            endpoints[0] = endpoint;
                        }
                        break;
                    case UsbConstants.USB_DIR_IN:
                        if (endpoints[1] == null) {
                            endpoints[1] = endpoint;
                        }
                        break;
                }
            }
            // Stops once both directions are found; later endpoints of the same direction are
            // ignored.
            if (endpoints[0] != null && endpoints[1] != null) {
                break;
            }
        }

        return endpoints;
    }
}
