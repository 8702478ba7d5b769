/*
 * Runs the printer settings screen. It loads values from a shared preference store, shows only the
 * connection fields that fit the chosen interface, and fills the page and charset fields from the
 * chosen printer model. Bluetooth pairing happens in steps: a device-add click checks the location
 * permission, then opens a discovery dialog, then starts bonding with the picked device and
 * remembers it. A bond-state receiver, registered from onResume to onPause, stores the address
 * once bonding succeeds. Dialogs are shown under fixed tags in the child fragment manager, set up
 * in onDialogShown, and their callbacks are routed back here by the same tags.
 */
package ui2;

import activities.FragmentHostActivity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale2.R;

import bluetooth.BluetoothHelper;
import bluetooth.DeviceItem;
import connection.ConnectionType;
import content.IntentFactory;
import app.util.FileLogger;
import preference.BluetoothDevicePreference;
import preference.IntegerListPreference;
import preference.IntegerPreference;
import preference.PreferenceDialogFragmentBase;
import preference.StringListPreference;
import preference.StringPreference;

import print.PrintFragment;
import print.PrinterModel;
import print.PrinterType;
import print.PrintingService;

import ui.dialog.BluetoothDeviceDialog;
import ui.dialog.DeviceSelectionDialog;
import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;

/**
 * Serves as the change listener for the interface, address and model preferences, and as the
 * listener for all four dialogs it opens.
 */
public final class PrinterPreferencesFragment
	extends PreferenceDialogFragmentBase
	implements Preference.OnPreferenceChangeListener, DialogListener
{
	/**
	 * Null when the device has no Bluetooth adapter. Most Bluetooth paths return early in that
	 * case, and the discovery dialog never opens without it.
	 */
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Holds the device whose createBond call succeeded until pairing finishes. It is saved in
	 * onSaveInstanceState and restored in onCreatePreferences, so a bond broadcast that arrives
	 * after recreation still matches it.
	 */
	private BluetoothDevice bondingDevice;
	/**
	 * Created in onCreatePreferences, which runs before onResume registers it.
	 */
	private BondStateReceiver bondReceiver;
	
	// UI components
	private StringListPreference interfacePref, modelPref;
	private Preference addDevicePref, removeDevicePref, selectDevicePref;
	private BluetoothDevicePreference bluetoothAddressPref;
	private IntegerPreference channelPref;
	private SwitchPreferenceCompat securePref;
	private StringPreference macAddressPref, networkAddressPref;
	private IntegerPreference portPref, usbInterfacePref;
	private StringListPreference charsetPref;
	private IntegerListPreference pageWidthPref;
	private IntegerPreference pageHeightPref, pageFeedPref;
	
	/**
	 * Set in onActivityCreated from whether the host layout has a secondary content view.
	 * openPrinterCommands uses it to choose between an in-place fragment swap and a new activity.
	 */
	private boolean hasSecondaryPane;
	
	/**
	 * On the first call without location permission, this only requests it.
	 * onRequestPermissionsResult calls back here on grant, and that second pass opens the
	 * discovery dialog.
	 */
	private void requestDiscovery()
	{
		if (bluetoothAdapter == null)
			return;
		
		// Do we have the ACCESS_FINE_LOCATION permission?
		if (android.support.v4.content.PermissionChecker
			.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// Request code 1 must match the case handled in onRequestPermissionsResult.
			requestPermissions(
				new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
				1);
			
			return;
		}
		
		// Show the device discovery dialog
		BluetoothDeviceDialog dialog = new BluetoothDeviceDialog();
		dialog.show(getChildFragmentManager(), "dialog:deviceDiscovery");
	}
	
	/**
	 * Sends a test-page intent to PrintingService for the main printer type. Beforehand it makes
	 * sure a headless PrintFragment exists under a fixed tag.
	 */
	private void printTestPage()
	{
		FragmentManager fragmentManager = getChildFragmentManager();
		// The tag lookup keeps repeated test prints from stacking several PrintFragments.
		// commitAllowingStateLoss lets the add proceed even after the host state has been saved.
		if (fragmentManager.findFragmentByTag("fragment:printing-service") == null)
		{
			// If a fragment with a printing service doesn't exist then create one
			PrintFragment printFragment = new PrintFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction
				.add(printFragment, "fragment:printing-service")
				.commitAllowingStateLoss();
		}
		
		Intent intent = new Intent(
			"esale.intent.action.printer.TEST_PAGE",
			null,
			getContext(),
			PrintingService.class);
		
		intent.putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.MAIN);
		getContext().startService(intent);
	}
	
	/**
	 * Puts the stored device into the dialog arguments so onButtonClick can read it back after the
	 * user confirms. A missing adapter or a malformed stored address shows nothing.
	 */
	private void showDeviceRemovalDialog()
	{
		if (bluetoothAdapter == null)
			return;
		
		String address = bluetoothAddressPref.getValue();
		if (!BluetoothAdapter.checkBluetoothAddress(address))
			return;
		
		Bundle arguments = new Bundle(1);
		arguments.putParcelable(
			"device",
			bluetoothAdapter.getRemoteDevice(address));
		
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(arguments);
		dialog.show(
			getChildFragmentManager(),
			"dialog:deviceRemoval");
	}
	
	private void showDeviceSelectionDialog()
	{
		DeviceSelectionDialog dialog = new DeviceSelectionDialog();
		dialog.show(getChildFragmentManager(), "dialog:deviceSelection");
	}
	
	/**
	 * With a secondary pane, the commands fragment replaces this one in the same container. Adding
	 * to the back stack means Back returns to these settings. Otherwise a host activity is
	 * launched with the fragment class, tag, title and this activity's intent as its parent.
	 */
	private void openPrinterCommands()
	{
		if (hasSecondaryPane)
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setBreadCrumbTitle(R.string.title_preferences_printer_commands);
			transaction.replace(
				getId(),
				new PrinterCommandsFragment(),
				"fragment:prefs-printer-commands");
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else
		{
			Intent intent = new Intent(
				getContext(),
				FragmentHostActivity.class);
			
			intent
				.putExtra(
					"com.mayer.esale2.extra.FRAGMENT_NAME",
					PrinterCommandsFragment.class.getName())
				.putExtra(
					"com.mayer.esale2.extra.FRAGMENT_TAG",
					"fragment:prefs-printer-commands")
				.putExtra(
					"com.mayer.esale2.extra.TITLE",
					R.string.title_preferences_printer_commands)
				.putExtra(
					"com.mayer.esale2.extra.PARENT_INTENT",
					getActivity().getIntent());
			
			startActivity(intent);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The receiver is unregistered here and registered in onResume; the two calls must stay paired,
		// or unregisterReceiver throws for a receiver that is not registered.
		getContext().unregisterReceiver(bondReceiver);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Register here a receiver to be notified when the bond state of the device changes
		getContext().registerReceiver(
			bondReceiver,
			bondReceiver.intentFilter);
	}
	
	/**
	 * Order matters here. The shared store must be set before the XML is inflated, and every
	 * preference must be looked up before listeners are attached or visibility is applied. An
	 * unknown interface value parses to NONE, which hides all connection fields; an unknown model
	 * parses to USER_DEFINED.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(R.xml.preferences_printer, rootKey);
		
		// Restores an in-progress pairing so onBondStateChanged can still match its broadcast.
		if (savedInstanceState != null)
			bondingDevice = savedInstanceState.getParcelable("esale:bondingDevice");
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bondReceiver = new BondStateReceiver();
		
		interfacePref = (StringListPreference)findPreference("printer:interface");
		modelPref = (StringListPreference)findPreference("printer:model");
		addDevicePref = findPreference("printer:device-add");
		removeDevicePref = findPreference("printer:device-remove");
		selectDevicePref = findPreference("printer:device-select");
		bluetoothAddressPref = (BluetoothDevicePreference)findPreference("printer:address");
		channelPref = (IntegerPreference)findPreference("printer:channel");
		securePref = (SwitchPreferenceCompat)findPreference("printer:secure");
		networkAddressPref = (StringPreference)findPreference("printer:network-address");
		macAddressPref = (StringPreference)findPreference("printer:mac-address");
		portPref = (IntegerPreference)findPreference("printer:port");
		usbInterfacePref = (IntegerPreference)findPreference("printer:usb-interface");
		charsetPref = (StringListPreference)findPreference("printer:charset");
		pageWidthPref = (IntegerListPreference)findPreference("printer:page-width");
		pageHeightPref = (IntegerPreference)findPreference("printer:page-height");
		pageFeedPref = (IntegerPreference)findPreference("printer:page-feed");
		
		interfacePref.setOnPreferenceChangeListener(this);
		bluetoothAddressPref.setOnPreferenceChangeListener(this);
		modelPref.setOnPreferenceChangeListener(this);
		
		ConnectionType connectionType = ConnectionType.parse(
			interfacePref.getValue(),
			ConnectionType.NONE);
		
		applyInterfaceVisibility(connectionType);
		
		bluetoothAddressPref.setEnabled(bluetoothAdapter != null);
		// Remove is enabled only while an address is stored; onPreferenceChange and the bond and
		// removal handlers keep this in step later.
		removeDevicePref.setEnabled(bluetoothAddressPref.getValue() != null);
		
		PrinterModel model = PrinterModel.parse(
			modelPref.getValue(),
			PrinterModel.USER_DEFINED);
		
		// Only the charset is forced here, not the page sizes, so reopening the screen keeps the
		// user's saved page values.
		String charset = model.getDefaultCharset();
		if (charset != null)
		{
			charsetPref.setValue(charset);
			charsetPref.setEnabled(false);
		}
		
		// Disable the USB interface on devices without USB host support
		if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))
		{
			// Stores -1 for the USB interface and locks the field when the device cannot act as a
			// USB host.
			usbInterfacePref.setValue(-1);
			usbInterfacePref.setEnabled(false);
		}
		
		// The enable prompt appears only on first creation, so recreating the fragment with
		// Bluetooth off does not ask again.
		if ((savedInstanceState == null) &&
			(connectionType == ConnectionType.BLUETOOTH) &&
			(bluetoothAdapter != null) &&
			!bluetoothAdapter.isEnabled())
		{
			MessageDialog dialog = new MessageDialog();
			dialog.show(
				getChildFragmentManager(),
				"dialog:bluetoothEnable");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		hasSecondaryPane = (getActivity().findViewById(R.id.content_secondary) != null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("esale:bondingDevice", bondingDevice);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The test-page item stays disabled while the interface is NONE or cannot be parsed.
		MenuItem item = menu.findItem(R.id.menu_item_test_page);
		item.setEnabled(
			ConnectionType.parse(interfacePref.getValue(), ConnectionType.NONE) !=
				ConnectionType.NONE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_item_printer_commands:
				openPrinterCommands();
				return true;
			
			case R.id.menu_item_test_page:
				printTestPage();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// For code 1, a grant reruns requestDiscovery, which now passes the check and opens the
		// dialog. Empty results count as a denial, as when the request is cancelled.
		switch (requestCode)
		{
			// Device discovery permission
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] ==
					PackageManager.PERMISSION_GRANTED))
				{
					requestDiscovery();
				}
				else
				{
					Snackbar snackbar = Snackbar.make(
						getListView(),
						R.string.toast_no_permission,
						Snackbar.LENGTH_LONG);
					
					snackbar.setAction(
						R.string.button_settings,
						new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", getContext().getPackageName(), null));
								
								intent
									.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								
								// The settings screen opens only if some activity can resolve the
								// intent; otherwise the Snackbar action does nothing.
								if (IntentFactory.canResolveIntent(getContext(), intent))
									startActivity(intent);
							}
						});
					
					snackbar.show();
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.preferences_printer_menu, menu);
	}
	
	@Override
	public void onDialogShown(DialogFragment dialog)
	{
		// Sets title, buttons and listener by tag each time a dialog is shown. The enable and
		// removal prompts default to No, and tags not listed are left as they are.
		switch (dialog.getTag())
		{
			case "dialog:bluetoothEnable":
			{
				MessageDialog messageDialog = (MessageDialog)dialog;
				
				messageDialog.setTitle(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_bluetooth_enable);
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);
				messageDialog.setCloseable(true);
				messageDialog.setListener(this);
				break;
			}
			
			case "dialog:deviceDiscovery":
			{
				BluetoothDeviceDialog deviceDialog = (BluetoothDeviceDialog)dialog;
				deviceDialog.setTitle(R.string.title_discovery);
				deviceDialog.setCloseable(true);
				deviceDialog.setItemClickListener(this);
				break;
			}
			
			case "dialog:deviceRemoval":
			{
				MessageDialog messageDialog = (MessageDialog)dialog;
				
				messageDialog.setTitle(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_device_removal);
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);
				messageDialog.setCloseable(true);
				messageDialog.setListener(this);
				break;
			}
			
			case "dialog:deviceSelection":
			{
				DeviceSelectionDialog deviceSelectionDialog = (DeviceSelectionDialog)dialog;
				deviceSelectionDialog.setTitle(R.string.title_discovery);
				deviceSelectionDialog.setCloseable(true);
				deviceSelectionDialog.setDialogListener(this);
				break;
			}
		}
	}
	
	@Override
	public void onButtonClick(DialogFragment dialog, int button)
	{
		switch (dialog.getTag())
		{
			// Either button dismisses the dialog; only Yes turns the adapter on.
			case "dialog:bluetoothEnable":
				if (button == DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					if (bluetoothAdapter != null)
						bluetoothAdapter.enable();
				}
				else dialog.dismiss();
				
				break;
			
			case "dialog:deviceRemoval":
			{
				if (button != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					break;
				}
				
				dialog.dismiss();
				
				// Reads back the device that showDeviceRemovalDialog put into the arguments.
				BluetoothDevice device = dialog.getArguments().getParcelable("device");
				if (device == null)
					break;
				
				// Name and address are read before removeBond is called, for the log line below.
				String name = device.getName();
				String address = device.getAddress();
				boolean bonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
				
				// Try to remove bonding if the device is bonded
				if (!bonded || BluetoothHelper.removeBond(device))
				{
					// Clear the stored address
					bluetoothAddressPref.setValue(null);
					
					removeDevicePref.setEnabled(false);
					
					Snackbar.make(getListView(), R.string.toast_device_removed, Snackbar.LENGTH_SHORT).show();
					
					FileLogger.log(
						"Bluetooth device removed; name = " + name + ", address = " + address);
				}
				break;
			}
		}
	}
	
	/**
	 * Handles a pick from either list dialog, both of which dismiss first. The TargetApi
	 * annotation covers createBond.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
	{
		switch (dialog.getTag())
		{
			case "dialog:deviceDiscovery":
			{
				dialog.dismiss();
				
				// A null item or an item without a device ends here with no bonding attempt.
				DeviceItem deviceItem = (DeviceItem)parent.getItemAtPosition(position);
				
				BluetoothDevice device = null;
				if (deviceItem != null)
					device = deviceItem.getDevice();
				
				if (device == null)
					return;
				
				// Cancel discovering process in any case to save battery
				if (bluetoothAdapter.isDiscovering())
					bluetoothAdapter.cancelDiscovery();
				
				// bondingDevice is set only when bonding actually starts, so later broadcasts for
				// devices that never began bonding are ignored.
				if (device.createBond())
				{
					bondingDevice = device;
				}
				break;
			}
			
			case "dialog:deviceSelection":
			{
				dialog.dismiss();
				
				WifiP2pDevice device = (WifiP2pDevice)parent.getItemAtPosition(position);
				if (device == null)
					return;
				
				// A Wi-Fi Direct pick stores only the peer's MAC address; port and other fields
				// keep their current values.
				macAddressPref.setText(device.deviceAddress);
				break;
			}
		}
	}
	
	/**
	 * Reacts only to the device being bonded. BONDING keeps waiting; BONDED stores the address,
	 * enables Remove, then clears the pending device; any other state clears it without storing
	 * anything.
	 */
	public void onBondStateChanged(BluetoothDevice device, int bondState)
	{
		if ((bondingDevice == null) || !bondingDevice.equals(device))
			return;
		
		// The device is paired successfully
		if (bondState == BluetoothDevice.BOND_BONDED)
		{
			bluetoothAddressPref.setValue(device.getAddress());
			removeDevicePref.setEnabled(true);
			
			FileLogger.log(
				"Bluetooth device added; name = " + device.getName() + ", address = " + device.getAddress());
			
			Snackbar.make(getListView(), R.string.toast_device_added, Snackbar.LENGTH_SHORT).show();
		}
		
		// The pairing process has completed (successful or unsuccessful)
		if (bondState != BluetoothDevice.BOND_BONDING)
			bondingDevice = null;
	}
	
	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		// Preferences without a key fall through to the default handling so no switch on a null
		// key happens.
		if (!preference.hasKey())
			return super.onPreferenceTreeClick(preference);
		
		// Open a dialog for the clicked preference
		switch (preference.getKey())
		{
			case "printer:device-add":
				requestDiscovery();
				return true;
			
			case "printer:device-select":
				showDeviceSelectionDialog();
				return true;
			
			case "printer:device-remove":
				showDeviceRemovalDialog();
				return true;
			
			default:
				return super.onPreferenceTreeClick(preference);
		}
	}
	
	/**
	 * Notifies about preference changes and performs other GUI updates.
	 * 
	 * @param preference Changed preference.
	 * @param newValue New preference value.
	 * @return True to apply preference changes (default); false to discard them.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		switch (preference.getKey())
		{
			case "printer:interface":
			{
				// If isAvailable rejects the interface, returning false discards the change, so
				// the stored value and visible fields stay as they were.
				ConnectionType connectionType = ConnectionType.parse((String)newValue, ConnectionType.NONE);
				if (!connectionType.isAvailable(getContext()))
				{
					Snackbar snackbar = Snackbar.make(
						getListView(),
						R.string.toast_device_interface_unavailable,
						Snackbar.LENGTH_LONG);
					
					snackbar.show();
					return false;
				}
				
				applyInterfaceVisibility(connectionType);
				
				// Unlike onCreatePreferences, this prompts every time Bluetooth is chosen while
				// the adapter is off, including after recreation.
				if ((connectionType == ConnectionType.BLUETOOTH) &&
					(bluetoothAdapter != null) &&
					!bluetoothAdapter.isEnabled())
				{
					MessageDialog dialog = new MessageDialog();
					dialog.show(
						getChildFragmentManager(),
						"dialog:bluetoothEnable");
				}
				break;
			}
			
			case "printer:model":
				// Switching model overwrites page width, height and feed with the model's
				// defaults, discarding values the user typed.
				applyModelDefaults(PrinterModel.parse(newValue.toString(), PrinterModel.USER_DEFINED));
				break;
			
			case "printer:address":
				// Clearing the address gives null here, which disables Remove; any non-null value
				// enables it.
				removeDevicePref.setEnabled(newValue != null);
				break;
		}
		
		return true;
	}
	
	/**
	 * Every case sets all ten connection fields, so switching from any interface leaves no stale
	 * field visible. Network shows address and port. Wi-Fi Direct shows MAC, select and port.
	 * Bluetooth shows address, add, remove, channel and secure. USB shows only the interface
	 * field. Any other value hides all ten.
	 */
	private void applyInterfaceVisibility(ConnectionType connectionType)
	{
		switch (connectionType)
		{
			case NETWORK:
				bluetoothAddressPref.setVisible(false);
				addDevicePref.setVisible(false);
				removeDevicePref.setVisible(false);
				channelPref.setVisible(false);
				securePref.setVisible(false);
				macAddressPref.setVisible(false);
				selectDevicePref.setVisible(false);
				networkAddressPref.setVisible(true);
				portPref.setVisible(true);
				usbInterfacePref.setVisible(false);
				break;
				
			case WIFI_DIRECT:
				bluetoothAddressPref.setVisible(false);
				addDevicePref.setVisible(false);
				removeDevicePref.setVisible(false);
				channelPref.setVisible(false);
				securePref.setVisible(false);
				macAddressPref.setVisible(true);
				selectDevicePref.setVisible(true);
				networkAddressPref.setVisible(false);
				portPref.setVisible(true);
				usbInterfacePref.setVisible(false);
				break;
				
			case BLUETOOTH:
				bluetoothAddressPref.setVisible(true);
				addDevicePref.setVisible(true);
				removeDevicePref.setVisible(true);
				channelPref.setVisible(true);
				securePref.setVisible(true);
				macAddressPref.setVisible(false);
				selectDevicePref.setVisible(false);
				networkAddressPref.setVisible(false);
				portPref.setVisible(false);
				usbInterfacePref.setVisible(false);
				break;
				
			case USB:
				bluetoothAddressPref.setVisible(false);
				addDevicePref.setVisible(false);
				removeDevicePref.setVisible(false);
				channelPref.setVisible(false);
				securePref.setVisible(false);
				macAddressPref.setVisible(false);
				selectDevicePref.setVisible(false);
				networkAddressPref.setVisible(false);
				portPref.setVisible(false);
				usbInterfacePref.setVisible(true);
				break;
				
			default:
				bluetoothAddressPref.setVisible(false);
				addDevicePref.setVisible(false);
				removeDevicePref.setVisible(false);
				channelPref.setVisible(false);
				securePref.setVisible(false);
				macAddressPref.setVisible(false);
				selectDevicePref.setVisible(false);
				networkAddressPref.setVisible(false);
				portPref.setVisible(false);
				usbInterfacePref.setVisible(false);
				break;
		}
	}
	
	/**
	 * A model without a fixed charset re-enables the charset field so the user can choose. A model
	 * with one sets that value and locks the field.
	 */
	private void applyModelDefaults(PrinterModel model)
	{
		pageWidthPref.setValue(model.getDefaultPageWidth());
		pageHeightPref.setValue(model.getDefaultPageHeight());
		pageFeedPref.setValue(model.getDefaultPageFeeds());
		
		String charset = model.getDefaultCharset();
		if (charset != null)
		{
			charsetPref.setValue(charset);
			charsetPref.setEnabled(false);
		}
		else charsetPref.setEnabled(true);
	}
	
	/**
	 * Forwards bond-state broadcasts to onBondStateChanged on the enclosing fragment.
	 */
	private final class BondStateReceiver
		extends BroadcastReceiver
	{
		public BondStateReceiver()
		{
			// Field initializers run before the constructor body, so intentFilter already exists
			// when the action is added.
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		}
		
		public final IntentFilter intentFilter = new IntentFilter();
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
				return;
			
			String action = intent.getAction();
			// Ignores intents whose action the filter does not list.
			if (!intentFilter.hasAction(action))
				return;
			
			switch (action)
			{
				case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// A missing bond state gives Integer.MIN_VALUE, which is neither BONDED nor
					// BONDING. onBondStateChanged then treats pairing as finished without storing
					// the address.
					int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
					onBondStateChanged(device, bondState);
					break;
			}
		}
	}
}
