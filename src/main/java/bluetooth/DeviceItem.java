/*
 * Wraps a discovered Bluetooth device together with the name, major device class and signal
 * strength carried as extras of a discovery broadcast, and can be written to a Parcel. The Intent
 * constructor and the Parcel constructor fill the same four fields, and the Parcel constructor
 * reads them in the order writeToParcel writes them. Equality and hash depend on the device alone,
 * so one device reported twice with a different name or signal gives equal items. The class and
 * the signal strength become icon levels.
 */
package bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found by discovery: the device, its name, class and signal strength as reported by the
 * ACTION_FOUND or ACTION_NAME_CHANGED broadcast. Items are equal when their devices are.
 */
public final class DeviceItem implements Parcelable {

    private BluetoothDevice device;
    private String name;
    private int deviceClass;
    /**
     * Short.MIN_VALUE when the broadcast carried no RSSI extra.
     */
    private short rssi;

    public DeviceItem(Intent intent) {
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
        final BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
        // A missing class extra falls back to UNCATEGORIZED.
        deviceClass = bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : BluetoothClass.Device.Major.UNCATEGORIZED;
        rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
    }

    private DeviceItem(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        deviceClass = in.readInt();
        // The RSSI is written as an int and narrowed back here.
        rssi = (short)in.readInt();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return device != null ? device.getAddress() : null;
    }

    /**
     * Returns the major device class, as the level of the device icon.
     */
    public int getIconLevel() {
        return deviceClass;
    }

    /**
     * Returns the signal strength from 0 (none or unknown) to 4, as the level of the signal icon.
     */
    public int getSecondaryIconLevel() {
        if (rssi == Short.MIN_VALUE || rssi <= -100) {
            return 0;
        }
        if (rssi >= -55) {
            return 4;
        }
        // Maps -99..-56 dBm onto levels 1 to 3: -80 gives 1 + 20*3/45 = 2, and -70 gives 1 +
        // 30*3/45 = 3.
        return 1 + (rssi + 100) * 3 / 45;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceItem)) {
            return false;
        }
        final DeviceItem other = (DeviceItem)o;
        // A null device equals only another item whose device is also null.
        return device != null ? device.equals(other.device) : other.device == null;
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor.
        dest.writeParcelable(device, flags);
        dest.writeString(name);
        dest.writeInt(deviceClass);
        dest.writeInt(rssi);
    }

    public static final Parcelable.Creator<DeviceItem> CREATOR = new Parcelable.Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel source) {
            return new DeviceItem(source);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };
}
