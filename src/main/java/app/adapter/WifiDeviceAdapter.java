/*
 * Shows Wi-Fi P2P peers in a RecyclerView, one row per WifiP2pDevice. Each row shows the device
 * name and address and one status icon. The icon's level comes from WifiStatusIcons for that
 * device. The inflater is created on the first onCreateViewHolder and reused. The caller's list is
 * kept by reference, so the caller must notify the adapter after changing it.
 */
package app.adapter;

import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale2.R;

import java.util.ArrayList;

import net.wifi.WifiStatusIcons;
import widget.MultiTextView;

public final class WifiDeviceAdapter extends ObservableListAdapter<WifiDeviceAdapter.WifiDeviceHolder> {
    private LayoutInflater inflater;
    private ArrayList<WifiP2pDevice> devices;

    public WifiDeviceAdapter(ArrayList<WifiP2pDevice> devices) {
        this.devices = devices;
    }

    @Override
    public void onBindViewHolder(WifiDeviceHolder holder, int position) {
        // The list cannot be null here, because getItemCount is 0 without a list and so no row is
        // bound.
        WifiP2pDevice device = devices.get(position);
        holder.text.setTexts(device.deviceName, device.deviceAddress);
        // The level selects a drawable within the icon's level-list drawable.
        holder.icon.setImageLevel(WifiStatusIcons.levelFor(device));
    }

    @Override
    public WifiP2pDevice getItem(int position) {
        return devices != null ? devices.get(position) : null;
    }

    @Override
    public WifiDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.listitem_wifi_device, parent, false);
        return new WifiDeviceHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }

    public static final class WifiDeviceHolder extends RecyclerView.ViewHolder {
        public final MultiTextView text;
        public final ImageView icon;

        public WifiDeviceHolder(View view) {
            super(view);
            // The row layout must contain views with the text and icon1 ids, or these fields are
            // null.
            this.text = (MultiTextView)view.findViewById(R.id.text);
            this.icon = (ImageView)view.findViewById(R.id.icon1);
        }
    }
}
