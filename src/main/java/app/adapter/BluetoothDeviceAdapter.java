/*
 * Shows DeviceItem entries in a RecyclerView, one row per device. Each row shows the name and
 * address in a MultiTextView and has two icons whose drawable levels come from the device. The
 * inflater is created on the first onCreateViewHolder and reused for later rows. The constructor
 * keeps the caller's list by reference, so the caller's later changes appear once the adapter is
 * notified.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale2.R;

import java.util.ArrayList;

import bluetooth.DeviceItem;
import widget.MultiTextView;

public final class BluetoothDeviceAdapter extends ObservableListAdapter<BluetoothDeviceAdapter.BluetoothDeviceHolder> {
    private LayoutInflater inflater;
    private ArrayList<DeviceItem> devices;

    public BluetoothDeviceAdapter(ArrayList<DeviceItem> devices) {
        this.devices = devices;
    }

    @Override
    public void onBindViewHolder(BluetoothDeviceHolder holder, int position) {
        // No null check on the list is needed: getItemCount returns 0 for a null list, so no row
        // is bound then.
        DeviceItem device = this.devices.get(position);
        holder.text.setTexts(device.getName(), device.getAddress());
        // The image level selects a drawable inside a level-list drawable; both levels are
        // supplied by the device item.
        holder.icon1.setImageLevel(device.getIconLevel());
        holder.icon2.setImageLevel(device.getSecondaryIconLevel());
    }

    @Override
    public DeviceItem getItem(int position) {
        return (devices != null ? devices.get(position) : null);
    }

    @Override
    public BluetoothDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(inflater == null) inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.listitem_bluetooth_device, parent, false);
        return new BluetoothDeviceHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return (devices != null ? devices.size() : 0);
    }

    /**
     * Looks up the text and both icons once per inflated row, so binding does not repeat
     * findViewById.
     */
    public static final class BluetoothDeviceHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;
        public final ImageView icon1;
        public final ImageView icon2;

        public BluetoothDeviceHolder(View view) {
            super(view);
            this.text = (MultiTextView)view.findViewById(R.id.text);
            this.icon1 = (ImageView)view.findViewById(R.id.icon1);
            this.icon2 = (ImageView)view.findViewById(R.id.icon2);
        }
    }
}
