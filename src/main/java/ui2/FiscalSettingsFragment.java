/*
 * Drives the fiscal printer settings screen: it loads the stored preferences, shows only the
 * Bluetooth or network fields that match the chosen connection interface, lets the user pair or
 * remove a Bluetooth printer, and can print a test page. Pairing runs as a chain: a preference
 * click checks the location permission, opens the discovery dialog, a device pick starts bonding
 * and parks the device in pendingDevice, and the bond-state receiver, registered only between
 * onResume and onPause, completes or clears it. Dialogs are told apart purely by the tag strings
 * they are shown under, so those tags must stay in step with the switches in onDialogShown,
 * onButtonClick and onItemClick2. pendingDevice is carried across recreation through the saved
 * instance state.
 */
package ui2;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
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
import preference.IntegerPreference;
import preference.PreferenceDialogFragmentBase;
import preference.StringListPreference;
import preference.StringPreference;

import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;

import ui.dialog.BluetoothDeviceDialog;
import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;

/**
 * Acts as the change listener for the interface preference and as the listener for its own child
 * dialogs, so dialog setup, button clicks and list picks all come back to this one object.
 */
public final class FiscalSettingsFragment extends PreferenceDialogFragmentBase implements Preference.OnPreferenceChangeListener, DialogListener {
    
    /**
     * Null on hardware with no Bluetooth adapter; Bluetooth actions return early or skip their
     * adapter call when it is null, and the address preference is disabled in that case.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Device whose bonding was started from the discovery dialog and whose result is still
     * awaited; set only when createBond() returns true, and cleared once the bond ends in the
     * bonded state or in any state other than bonding.
     */
    private BluetoothDevice pendingDevice;
    
    /**
     * Created in onCreatePreferences and forwarding bond-state broadcasts to onBondStateChanged
     * while the fragment is resumed.
     */
    private BondStateReceiver bondReceiver;
    
    /**
     * Cached in onCreatePreferences; the casts there require the preference XML to declare these
     * keys with these exact types, or creation fails with a ClassCastException.
     */
    private StringListPreference interfacePref;
        private Preference addDevicePref;
        private Preference removeDevicePref;
        private BluetoothDevicePreference addressPref;
        private IntegerPreference channelPref;
        private SwitchPreferenceCompat securePref;
        private StringPreference networkAddressPref;
        private IntegerPreference portPref;
    
    /**
     * Selects the preference store, inflates the fiscal printer screen, restores any bonding
     * device saved before recreation, caches the preferences and applies the visibility for the
     * stored interface.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The store has to be chosen before inflation so the inflated preferences read and write
        // that store.
        setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        setPreferencesFromResource(R.xml.preferences_printer_fiscal, rootKey);
        
        // Restoring the device lets a bond that finishes after a rotation still be matched in
        // onBondStateChanged.
        if (savedInstanceState != null)
            pendingDevice = savedInstanceState.getParcelable("esale:bondingDevice");
            
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bondReceiver = new BondStateReceiver();
        
        interfacePref = (StringListPreference)findPreference("fiscal:interface");
            addDevicePref = findPreference("fiscal:device-add");
            removeDevicePref = findPreference("fiscal:device-remove");
            addressPref = (BluetoothDevicePreference)findPreference("fiscal:address");
            channelPref = (IntegerPreference)findPreference("fiscal:channel");
            securePref = (SwitchPreferenceCompat)findPreference("fiscal:secure");
        
            networkAddressPref = (StringPreference)findPreference("fiscal:network-address");
            portPref = (IntegerPreference)findPreference("fiscal:port");
        
        interfacePref.setOnPreferenceChangeListener(this);
        
        // A missing or unparsable stored value falls back to NONE, which hides every
        // transport-specific preference.
        ConnectionType connType = ConnectionType.parse(interfacePref.getValue(), ConnectionType.NONE);
        updatePreferenceStates(connType);
        
        // Without an adapter no device can be picked; removal is offered only while an address is
        // stored.
        addressPref.setEnabled(bluetoothAdapter != null);
        removeDevicePref.setEnabled(addressPref.getValue() != null);
        
        // Offer to turn Bluetooth on when the printer is connected over it
        if ((savedInstanceState == null) && (connType == ConnectionType.BLUETOOTH))
            if (bluetoothAdapter != null)
                if (!bluetoothAdapter.isEnabled())
                    new MessageDialog().show(getChildFragmentManager(), "dialog:bluetoothEnable");
    }
    
    /**
     * Turns on the options menu so the test page item is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    /**
     * Uses the same key that onCreatePreferences reads back; a null pendingDevice is stored as
     * null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("esale:bondingDevice", pendingDevice);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.preferences_fiscal_menu, menu);
    }
    
    /**
     * The test page item is enabled only for an interface other than NONE, and is re-evaluated
     * each time the menu is prepared, so it follows interface changes.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ConnectionType connType = ConnectionType.parse(interfacePref.getValue(), ConnectionType.NONE);
        menu.findItem(R.id.menu_item_test_page).setEnabled(connType != ConnectionType.NONE);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_test_page: {
                printTestPage();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Attaches a PrintFragment under a fixed tag, without a container, unless one is already
     * attached, then starts PrintingService with the test page action for the fiscal printer type.
     * The tag lookup keeps repeated clicks from adding duplicate fragments, and
     * commitAllowingStateLoss lets the add proceed even after the state was saved.
     */
    private void printTestPage() {
        FragmentManager fm = getChildFragmentManager();
        String fragTag = "fragment:fiscal-printing-service";
        
        if (fm.findFragmentByTag(fragTag) == null) {
            PrintFragment f = new PrintFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(f, fragTag);
            ft.commitAllowingStateLoss();
        }
        
        Intent intent = new Intent("esale.intent.action.printer.TEST_PAGE", null, getContext(), PrintingService.class);
        intent.putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.FISCAL);
        getContext().startService(intent);
    }
    
    /**
     * Opens the discovery dialog only when an adapter exists and fine location permission is
     * granted; otherwise it asks for the permission with request code 1, and
     * onRequestPermissionsResult calls back here once it is granted.
     */
    private void startDeviceDiscovery() {
        if (bluetoothAdapter == null)
            return;
            
        if (android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        new BluetoothDeviceDialog().show(getChildFragmentManager(), "dialog:deviceDiscovery");
    }
    
    /**
     * For request code 1, a grant retries discovery, while a denial or a cancelled request (empty
     * result array) shows a snackbar whose action opens this app's system details page, provided
     * some activity can handle that intent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startDeviceDiscovery();
                else {
                    Snackbar snackbar = Snackbar.make(getListView(), R.string.toast_no_permission, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.button_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri pkgUri = Uri.fromParts("package", getContext().getPackageName(), null);
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri);
                            intent
                                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                
                            if (IntentFactory.canResolveIntent(getContext(), intent))
                                startActivity(intent);
                        }
                    });
                    snackbar.show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }
    
    /**
     * Configures each dialog after it is shown, matched by the tag it was shown under; tags not
     * listed here are left untouched.
     */
    @Override
    public void onDialogShown(DialogFragment dialog) {
        String dialogTag = dialog.getTag();
        switch (dialogTag) {
            case "dialog:bluetoothEnable": {
                MessageDialog d = (MessageDialog)dialog;
                d.setTitle(R.string.title_question);
                d.setMessageRes(R.string.message_bluetooth_enable);
                // Both yes/no questions preselect No, so accepting the default never changes
                // anything.
                d.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                d.setPositiveTextRes(R.string.button_yes);
                d.setNegativeTextRes(R.string.button_no);
                d.setCloseable(true);
                d.setListener(this);
                break;
            }
            case "dialog:deviceRemoval": {
                MessageDialog d = (MessageDialog)dialog;
                d.setTitle(R.string.title_question);
                d.setMessageRes(R.string.message_device_removal);
                d.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                d.setPositiveTextRes(R.string.button_yes);
                d.setNegativeTextRes(R.string.button_no);
                d.setCloseable(true);
                d.setListener(this);
                break;
            }
            case "dialog:deviceDiscovery": {
                BluetoothDeviceDialog d = (BluetoothDeviceDialog)dialog;
                d.setTitle(R.string.title_discovery);
                d.setCloseable(true);
                d.setItemClickListener(this);
                break;
            }
        }
    }
    
    /**
     * Only the positive button acts; any other button of either question just dismisses the
     * dialog.
     */
    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        String dialogTag = dialog.getTag();
        switch (dialogTag) {
            case "dialog:bluetoothEnable": {
                switch (which) {
                    default: {
                        dialog.dismiss();
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        dialog.dismiss();
                        // The boolean returned by enable() is not examined, so no message follows
                        // if the request is refused.
                        if (bluetoothAdapter != null)
                            bluetoothAdapter.enable();
                        break;
                    }
                }
                break;
            }
            case "dialog:deviceRemoval": {
                switch (which) {
                    default: {
                        dialog.dismiss();
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        dialog.dismiss();
                        // showDeviceRemovalDialog placed the device under this key in the dialog's
                        // arguments.
                        BluetoothDevice device = (BluetoothDevice)dialog.getArguments().getParcelable("device");
                        if (device != null) {
                            String name = device.getName();
                            String address = device.getAddress();
                            boolean paired = (device.getBondState() == BluetoothDevice.BOND_BONDED);
                            // A bonded device must unpair successfully before anything changes; if
                            // unpairing fails, nothing changes and no message is shown.
                            if (!paired || BluetoothHelper.removeBond(device)) {
                                // With no address left the remove entry is disabled again,
                                // matching the check made in onCreatePreferences.
                                addressPref.setValue(null);
                                removeDevicePref.setEnabled(false);
                                FileLogger.log("Bluetooth device removed; name = " + name + ", address = " + address);
                                Snackbar.make(getListView(), R.string.toast_device_removed, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * The KITKAT target matches createBond(), which is public from that API level.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
        String dialogTag = dialog.getTag();
        switch (dialogTag) {
            case "dialog:deviceDiscovery": {
                dialog.dismiss();
                final DeviceItem item = (DeviceItem)parent.getItemAtPosition(position);
                final BluetoothDevice device = (item != null) ? item.getDevice() : null;
                if (device == null)
                    break;
                // Discovery is stopped before bonding starts; pendingDevice is set only when
                // createBond() reports that the bond request began, so a refused request leaves
                // nothing awaiting.
                if (bluetoothAdapter.isDiscovering())
                    bluetoothAdapter.cancelDiscovery();
                if (device.createBond())
                    pendingDevice = device;
                break;
            }
        }
    }
    
    /**
     * Completes a pairing started here and ignores broadcasts for any other device. BONDED stores
     * the address, enables removal, logs and confirms; BONDING keeps waiting; any other state,
     * such as BOND_NONE after a failure or the MIN_VALUE default when the extra is missing, drops
     * the pending device silently.
     */
    public void onBondStateChanged(BluetoothDevice device, int bondState) {
        if (pendingDevice != null) {
            if (pendingDevice.equals(device)) {
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDED: {
                        addressPref.setValue(device.getAddress());
                        removeDevicePref.setEnabled(true);
                        FileLogger.log("Bluetooth device added; name = " + device.getName() + ", address = " + device.getAddress());
                        Snackbar.make(getListView(), R.string.toast_device_added, Snackbar.LENGTH_SHORT).show();
                        pendingDevice = null;
                        break;
                    }
                    case BluetoothDevice.BOND_BONDING: {
                        break;
                    }
                    default: {
                        pendingDevice = null;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Intercepts the add and remove device entries and consumes those clicks; any other click, or
     * a preference without a key, goes to the base class.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.hasKey()) {
            switch (preference.getKey()) {
                case "fiscal:device-add": {
                    startDeviceDiscovery();
                    return true;
                }
                case "fiscal:device-remove": {
                    showDeviceRemovalDialog();
                    return true;
                }
            }
        }
        return super.onPreferenceTreeClick(preference);
    }
    
    /**
     * Shows the removal question only when an adapter exists and the stored address passes
     * checkBluetoothAddress, which rejects null and malformed values such as lower-case hex. The
     * device travels in the dialog's arguments, so it is still available when the dialog is
     * recreated.
     */
    private void showDeviceRemovalDialog() {
        if (bluetoothAdapter == null)
            return;
        
        String address = addressPref.getValue();
        if (!BluetoothAdapter.checkBluetoothAddress(address))
            return;
            
        Bundle args = new Bundle(1);
        args.putParcelable("device", bluetoothAdapter.getRemoteDevice(address));
        
        MessageDialog d = new MessageDialog();
        d.setArguments(args);
        
        d.show(getChildFragmentManager(), "dialog:deviceRemoval");
    }
    
    /**
     * An interface that ConnectionType reports as unavailable is vetoed: returning false keeps the
     * stored value and a snackbar explains why. An accepted choice re-applies visibility and, for
     * Bluetooth with the adapter off, offers to turn it on; other keys are accepted unchanged.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "fiscal:interface": {
                ConnectionType connType = ConnectionType.parse((String)newValue, ConnectionType.NONE);
                if (!connType.isAvailable(getContext())) {
                    Snackbar.make(getListView(), R.string.toast_device_interface_unavailable, Snackbar.LENGTH_LONG).show();
                    return false;
                }
                
                updatePreferenceStates(connType);
                if (connType == ConnectionType.BLUETOOTH)
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
                        new MessageDialog().show(getChildFragmentManager(), "dialog:bluetoothEnable");
                break;
            }
        }
        return true;
    }
    
    /**
     * NETWORK shows only the network address and port, BLUETOOTH only the device, channel and
     * security entries, and every other type, NONE included, hides all seven transport fields; the
     * interface choice itself is never hidden.
     */
    private void updatePreferenceStates(ConnectionType connType) {
        switch (connType) {
            case NETWORK: {
                addressPref.setVisible(false);
                addDevicePref.setVisible(false);
                removeDevicePref.setVisible(false);
                channelPref.setVisible(false);
                securePref.setVisible(false);
                
                networkAddressPref.setVisible(true);
                portPref.setVisible(true);
                break;
            }
            case BLUETOOTH: {
                addressPref.setVisible(true);
                addDevicePref.setVisible(true);
                removeDevicePref.setVisible(true);
                channelPref.setVisible(true);
                securePref.setVisible(true);
                
                networkAddressPref.setVisible(false);
                portPref.setVisible(false);
                break;
            }
            default: {
                addressPref.setVisible(false);
                addDevicePref.setVisible(false);
                removeDevicePref.setVisible(false);
                channelPref.setVisible(false);
                securePref.setVisible(false);
                
                networkAddressPref.setVisible(false);
                portPref.setVisible(false);
                break;
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with the unregister call in onPause(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException, and bond results that arrive while it is
        // unregistered are lost.
        getContext().registerReceiver(bondReceiver, bondReceiver.filter);
    }
    
    /**
     * Counterpart of the register call in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(bondReceiver);
    }
    
    /**
     * Forwards bond-state broadcasts to the enclosing fragment; its filter is public so onResume
     * can register with it.
     */
    private final class BondStateReceiver extends BroadcastReceiver {
        
        public final IntentFilter filter = new IntentFilter();
        
        {
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            
            String action = intent.getAction();
            // hasAction returns false for a null action, which also keeps the string switch below
            // from receiving null.
            if (!filter.hasAction(action))
                return;
                
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Integer.MIN_VALUE marks a missing state; it matches none of the bond
                    // constants, so onBondStateChanged treats it as a failed bond.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    onBondStateChanged(device, bondState);
                    break;
                }
            }
        }
        
    }
}
