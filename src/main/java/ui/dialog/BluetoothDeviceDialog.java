package ui.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mayer.esale2.R;

import app.adapter.BluetoothDeviceAdapter;
import bluetooth.DeviceItem;
import java.util.ArrayList;
import widget.Toaster;

/**
 * Lists nearby Bluetooth devices found by discovery, leaving out bonded devices. The found list
 * and the finished flag are saved with the state, so a recreated dialog shows the same results and
 * does not scan again.
 */
public final class BluetoothDeviceDialog extends BaseDialogFragment
		implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private DeviceReceiver receiver;
	private BluetoothAdapter bluetoothAdapter;
	private ArrayList<DeviceItem> devices;
	private BluetoothDeviceAdapter adapter;
	private DialogListener itemClickListener;
	private View divider;
	private ListView listView;
	private boolean discoveryFinished;

	@Override
	public void onDestroy() {
		super.onDestroy();

		adapter = null;
		itemClickListener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		listView.setOnItemClickListener(null);
		listView.setOnScrollListener(null);
		listView.setAdapter(null);
		listView = null;
		divider = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver registered in onResume() is unregistered here, so broadcasts only arrive between
		// the two calls. Discovery is cancelled as well, so no scan keeps running once nothing is
		// listening for its results.
		getContext().unregisterReceiver(receiver);
		if(bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final Context context = getContext();

		context.registerReceiver(receiver, receiver.filter);
		// A finished scan is never restarted. When the adapter is off, discovery is not started
		// here: it starts later from the STATE_ON broadcast in onBluetoothStateChanged.
		if(!discoveryFinished) {
			if(bluetoothAdapter.isEnabled()) {
				if(!bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.startDiscovery();
				}
			}
			else {
				if(!bluetoothAdapter.enable()) {
					dismiss();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_list, container, false);

		divider = view.findViewById(R.id.divider);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);

		return view;
	}

	protected void addDevice(DeviceItem device) {
		// Duplicates are detected through DeviceItem.equals. Bonded devices are never added.
		if(devices.contains(device) || device.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
			return;
		}
		devices.add(device);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			devices = savedInstanceState.getParcelableArrayList("esale:devices");
			discoveryFinished = savedInstanceState.getBoolean("esale:discoveryFinished");
		}
		else {
			// The initial capacity only sizes the list, which grows as more devices are found.
			devices = new ArrayList<DeviceItem>(6);
		}
		this.receiver = new DeviceReceiver();
		// The adapter wraps this same list instance, so devices added later show up after
		// adapter.notifyDataSetChanged(). devices must therefore be assigned first.
		adapter = new BluetoothDeviceAdapter(devices);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList("esale:devices", devices);
		outState.putBoolean("esale:discoveryFinished", discoveryFinished);
	}

	/**
	 * The bluetooth adapter state has changed. If changed to ON, start discovery; if changed to OFF, enable bluetooth again.
	 * @param state The new bluetooth adapter state.
	 */
	protected void onBluetoothStateChanged(int state) {
		switch(state) {
			case BluetoothAdapter.STATE_ON:
				// STATE_ON starts the scan that onResume() deferred while the adapter was off.
				if(!discoveryFinished && !bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.startDiscovery();
				}
				break;
			case BluetoothAdapter.STATE_OFF:
				// If Bluetooth is turned off before the scan finishes, it is switched back on.
				if(!discoveryFinished && !bluetoothAdapter.enable()) {
					dismiss();
				}
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window window = dialog.getWindow();
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		return dialog;
	}

	/**
	 * Device discovery has finished.
	 * Shows a toast with the result.
	 */
	protected void onDiscoveryFinished() {
		// Set first, so saved state records it and a later onResume() does not start another scan, even
		// when no device was found.
		discoveryFinished = true;
		if(devices.isEmpty()) {
			dismiss();
			Toaster.makeText(getContext(), R.string.toast_discovery_empty, Toast.LENGTH_LONG).show();
		}
		else {
			adapter.notifyDataSetChanged();
			Toaster.makeText(getContext(), R.string.toast_discovery_finished, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(itemClickListener != null) {
			itemClickListener.onItemClick2(this, parent, view, position, id);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list has no child views, and getChildAt would return null.
		if(visibleItemCount <= 0) {
			return;
		}

		final int visibility;
		// The divider is hidden only when the first row sits flush with the top, meaning the list
		// is scrolled to its start.
		if(firstVisibleItem == 0 && view.getChildAt(firstVisibleItem).getTop() == 0) {
			visibility = View.INVISIBLE;
		}
		else
			visibility = View.VISIBLE;

		if(visibility != divider.getVisibility()) {
			divider.setVisibility(visibility);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	protected void updateDevice(DeviceItem device) {
		// Uses the same bonded filter as addDevice. Only devices already listed are renamed.
		// Unknown devices are not added.
		if(device.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
			return;
		}
		final int pos = devices.indexOf(device);
		if(pos < 0) {
			return;
		}

		final DeviceItem existent = devices.get(pos);
		// TextUtils.equals treats two null names as equal. adapter.notifyDataSetChanged() runs only when the name
		// really changed.
		if(!TextUtils.equals(existent.getName(), device.getName())) {
			existent.setName(device.getName());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets a listener for item clicks.
	 * @param listener The listener to set.
	 */
	public void setItemClickListener(DialogListener listener) {
		this.itemClickListener = listener;
	}

	private final class DeviceReceiver extends BroadcastReceiver {

		public final IntentFilter filter = new IntentFilter();

		public DeviceReceiver() {
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null) {
				return;
			}
			final String action = intent.getAction();
			if(!filter.hasAction(action)) {
				return;
			}

			final int code;
			switch(action) {
				case BluetoothDevice.ACTION_FOUND:
					code = 0;
					break;
				case BluetoothDevice.ACTION_NAME_CHANGED:
					code = 1;
					break;
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					code = 2;
					break;
				case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
					code = 3;
					break;
				default:
					return;
			}

			switch(code) {
			case 0:
				final DeviceItem device = new DeviceItem(intent);
				addDevice(device);
				break;
			case 1:
				final DeviceItem changed = new DeviceItem(intent);
				updateDevice(changed);
				break;
			case 2:
				// ERROR is used when the extra is missing. It matches neither case in
				// onBluetoothStateChanged, so nothing happens.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				onBluetoothStateChanged(state);
				break;
			case 3:
				onDiscoveryFinished();
				break;

			}
		}
	}
}
