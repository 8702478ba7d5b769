/*
 * Lists Wi-Fi Direct peers while the dialog is resumed. onResume registers a receiver for
 * peer-change broadcasts and starts discovery, and onPause undoes both. Each broadcast asks the
 * manager for the peer list, and onPeersAvailable copies that list into the one the adapter shows.
 * Item clicks go to the listener set with setDialogListener.
 */
package ui.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mayer.esale2.R;

import app.adapter.WifiDeviceAdapter;
import java.util.ArrayList;

/**
 * Lists the Wi-Fi Direct peers found by discovery while the dialog is shown. A click is passed to
 * the dialog listener with the WifiP2pDevice as the item.
 */
public final class DeviceSelectionDialog extends BaseDialogFragment
		implements AdapterView.OnItemClickListener, WifiP2pManager.PeerListListener {

	private PeerReceiver receiver;
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private ArrayList<WifiP2pDevice> devices;
	private WifiDeviceAdapter adapter;
	private DialogListener dialogListener;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields are ready before super.onCreate, which hands this dialog to its host
		// through onDialogShown.
		devices = new ArrayList<WifiP2pDevice>(6);
		adapter = new WifiDeviceAdapter(devices);
		receiver = new PeerReceiver();
		manager = (WifiP2pManager)getContext().getSystemService(Context.WIFI_P2P_SERVICE);
		if(manager != null) {
			// Without a channel, discovery and peer requests are skipped and the list stays empty.
			channel = manager.initialize(getContext(), getContext().getMainLooper(), null);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_list, container, false);

		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The adapter and this fragment outlive the view, so the list's references to them are
		// cleared here.
		listView.setOnItemClickListener(null);
		listView.setAdapter(null);
		listView = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered in onResume and unregistered in onPause, so the receiver only runs while the
		// dialog is in front.
		getContext().registerReceiver(receiver, receiver.filter);
		if(channel != null) {
			manager.discoverPeers(channel, null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		getContext().unregisterReceiver(receiver);
		if(channel != null) {
			manager.stopPeerDiscovery(channel, null);
		}
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		// The list is replaced rather than merged, so peers that have gone away disappear on the
		// next update.
		devices.clear();
		devices.addAll(peers.getDeviceList());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(dialogListener != null) {
			dialogListener.onItemClick2(this, parent, view, position, id);
		}
	}

	/**
	 * Sets the listener for item clicks.
	 * @param listener The listener to set.
	 */
	public void setDialogListener(DialogListener listener) {
		this.dialogListener = listener;
	}

	private final class PeerReceiver extends BroadcastReceiver {

		public final IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

		@Override
		public void onReceive(Context context, Intent intent) {
			if(channel != null) {
				// The peers come back asynchronously through this dialog's onPeersAvailable.
				manager.requestPeers(channel, DeviceSelectionDialog.this);
			}
		}
	}
}
