package preference;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mayer.esale2.R;

import java.util.Set;

/**
 * List preference whose entries are bonded device names and whose values are their addresses. It
 * reloads when the adapter turns on or a bond is made or removed.
 */
public class BluetoothDevicePreference extends StringListPreference
{
	private BluetoothAdapter adapter;
	private BluetoothStateReceiver stateReceiver;
	
	
	@SuppressWarnings({"UnusedDeclaration"})
	public BluetoothDevicePreference(Context context)
	{
		this(context, null);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public BluetoothDevicePreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}
	
	@SuppressWarnings({"UnusedDeclaration"})
	public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		
		initAttributes(context, attrs, defStyleAttr, defStyleRes);
	}
	
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		// The default adapter is null on hardware without Bluetooth, so it is checked before the
		// list is loaded.
		adapter       = BluetoothAdapter.getDefaultAdapter();
		stateReceiver = new BluetoothStateReceiver();
		
		// Load the bonded devices
		if (adapter != null && adapter.isEnabled())
			loadBondedDevices();
	}
	
	
	/**
	 * Adds two requirements to the inherited result: an adapter must exist and be enabled.
	 */
	@Override public boolean isEnabled()
	{
		return super.isEnabled() && adapter != null && adapter.isEnabled();
	}
	
	@Override public void onAttached()
	{
		super.onAttached();
		
		// Register the state receiver to get bluetooth state changes and if the adapter
		// becomes enabled and disabled or when a new device is bonded or unbonded
		getContext().registerReceiver(stateReceiver, stateReceiver.filter);
	}
	
	@Override public void onDetached()
	{
		super.onDetached();
		
		// Must stay paired with the registration in onAttached, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		getContext().unregisterReceiver(stateReceiver);
	}
	
	
	private void loadBondedDevices()
	{
		// Get the bonded devices
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		
		if (devices == null)
		{
			// No devices, reset the list
			setEntries(null);
			setEntryValues(null);
		}
		else
		{
			// Create value and entries arrays from the data
			int               index   = 0;
			// Both arrays are sized from the same set and filled in one pass, so entries[i] and
			// entryValues[i] always describe the same device.
			CharSequence[]    entries = new CharSequence[devices.size()];
			CharSequence[] entryValues = new CharSequence[devices.size()];
			
			for (BluetoothDevice device : devices)
			{
				entries[index]   = device.getName();
				entryValues[index] = device.getAddress();
				index++;
			}
			
			// Set the data
			setEntries(entries);
			setEntryValues(entryValues);
		}
	}
	
	@Override public CharSequence getDisplayValue()
	{
		CharSequence entry = getCurrentEntry();
		// Falls back to the stored address in two cases: it matches no bonded device, or the
		// matching device has no name.
		return entry == null ? getValue() : entry;
	}
	
	protected void onDeviceBonded(@SuppressWarnings({"UnusedParameters", "UnusedDeclaration"}) BluetoothDevice device)
	{
		// Reload the bonded devices when a new device is bonded with the host
		loadBondedDevices();
	}
	
	protected void onDeviceUnbonded(BluetoothDevice device)
	{
		// Reload the bonded devices when a device is unbonded from the host
		loadBondedDevices();
		
		// Checked after the reload. The selection is cleared only when it is the address of the
		// device just unbonded.
		if (TextUtils.equals(getValue(), device.getAddress()))
		{
			// Reset the selected device if the user unbonded it
			setValue(null);
		}
	}
	
	protected void onAdapterStateChanged(int state)
	{
		// If the entries and entry values are not loaded and the adapter is turned on, load the entries and entry values
		if (getEntries() == null && getEntryValues() == null && state == BluetoothAdapter.STATE_ON)
			loadBondedDevices();
		
		// Indicate that the availability has changed
		notifyDependencyChange(shouldDisableDependents());
		
		// Update the view to show if the preference is unavailable or not
		notifyChanged();
	}
	
	
	private final class BluetoothStateReceiver extends BroadcastReceiver
	{
		public final IntentFilter filter = new IntentFilter();
		
		
		{
			// Only listen for the following actions:
			//   - When the adapter state changes
			//   - When a device is bonded or unbonded
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		}
		
		
		@Override public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
				return;
			
			String action = intent.getAction();
			
			// Only the two registered actions get past this check, so the switch below never sees
			// anything else.
			if (!filter.hasAction(action))
				return;
			
			switch (action)
			{
				default:
					break;
				
				
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					@SuppressWarnings("ResourceType")
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					onAdapterStateChanged(state);
					break;
				
				case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					@SuppressWarnings("ResourceType")
					int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
					
					// Intermediate states such as BOND_BONDING are ignored.
					switch (newState)
					{
						case BluetoothDevice.BOND_BONDED:
							onDeviceBonded(device);
							break;
						
						case BluetoothDevice.BOND_NONE:
							@SuppressWarnings("ResourceType")
							int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
							
							// If the old state was bonded then the device was unbonded from the host
							if (oldState == BluetoothDevice.BOND_BONDED)
								onDeviceUnbonded(device);
							
							break;
					}
					
					break;
			}
		}
	}
}
