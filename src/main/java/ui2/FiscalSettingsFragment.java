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
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.b.m_2;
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
 * Connection settings for the fiscal printer. The chosen interface decides which preferences are
 * switched on (Bluetooth or network), and Bluetooth pairing is driven by the discovery dialog plus
 * bond-state broadcasts.
 */
public final class FiscalSettingsFragment extends PreferenceDialogFragmentBase implements Preference.d_2, DialogListener {
    
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Device whose createBond() call succeeded and whose outcome is still awaited. It is cleared
     * once a broadcast reports any state other than BOND_BONDING. It is saved with the instance
     * state so a recreated fragment can still match the broadcast.
     */
    private BluetoothDevice pendingDevice;
    
    private BondStateReceiver bondReceiver;
    
    private StringListPreference interfacePref;
        private Preference addDevicePref;
        private Preference removeDevicePref;
        private BluetoothDevicePreference addressPref;
        private IntegerPreference channelPref;
        private SwitchPreferenceCompat securePref;
        private StringPreference networkAddressPref;
        private IntegerPreference portPref;
    
    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        setDialogKey("preferences", 4);
        a(R.xml.preferences_printer_fiscal, rootKey);
        
        if (savedInstanceState != null)
            pendingDevice = savedInstanceState.getParcelable("esale:bondingDevice");
            
        // getDefaultAdapter() returns null on hardware without Bluetooth, so later uses of the
        // adapter guard against null.
        final BluetoothAdapter a_bluetoothAdapter = bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bondReceiver = new BondStateReceiver();
        
        interfacePref = (StringListPreference)a("fiscal:interface");
            addDevicePref = a("fiscal:device-add");
            removeDevicePref = a("fiscal:device-remove");
            addressPref = (BluetoothDevicePreference)a("fiscal:address");
            channelPref = (IntegerPreference)a("fiscal:channel");
            securePref = (SwitchPreferenceCompat)a("fiscal:secure");
        
            networkAddressPref = (StringPreference)a("fiscal:network-address");
            portPref = (IntegerPreference)a("fiscal:port");
        
        interfacePref.a(this);
        
        // A missing or unknown stored value falls back to NONE, which turns every connection
        // preference off.
        ConnectionType connType = ConnectionType.parse(interfacePref.getValue(), ConnectionType.NONE);
        updatePreferenceStates(connType);
        
        addressPref.d(a_bluetoothAdapter != null);
        // Removal only makes sense once an address has been stored.
        removeDevicePref.d(addressPref.getValue() != null);
        
        // Offer to turn Bluetooth on when the printer is connected over it
        if ((savedInstanceState == null) && (connType == ConnectionType.BLUETOOTH))
            if (a_bluetoothAdapter != null)
                if (!a_bluetoothAdapter.isEnabled())
                    new MessageDialog().a(j(), "dialog:bluetoothEnable");
    }
    
    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        f(true);
    }
    
    @Override
    public void d(Bundle outState) {
        super.d(outState);
        // May be null when no bonding is in progress.
        outState.putParcelable("esale:bondingDevice", pendingDevice);
    }
    
    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        inflater.inflate(R.menu.preferences_fiscal_menu, menu);
    }
    
    @Override
    public void b(Menu menu) {
        super.b(menu);
        ConnectionType connType = ConnectionType.parse(interfacePref.getValue(), ConnectionType.NONE);
        // A test page needs some interface to print through.
        menu.findItem(R.id.menu_item_test_page).setEnabled(connType != ConnectionType.NONE);
    }
    
    @Override
    public boolean c(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_test_page: {
                printTestPage();
                return true;
            }
        }
        return super.c(item);
    }
    
    private void printTestPage() {
        android.support.v4.b.s fm = j();
        String fragTag = "fragment:fiscal-printing-service";
        
        // Add the print fragment only if one with this tag is not already attached, so repeated
        // test prints do not stack duplicates.
        if (fm.a(fragTag) == null) {
            PrintFragment f = new PrintFragment();
            android.support.v4.b.y ft = fm.a();
            ft.a(f, fragTag);
            ft.c();
        }
        
        Intent intent = new Intent("esale.intent.action.printer.TEST_PAGE", null, k(), PrintingService.class);
        intent.putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.FISCAL);
        k().startService(intent);
    }
    
    private void startDeviceDiscovery() {
        if (bluetoothAdapter == null)
            return;
            
        // Bluetooth scanning on recent Android needs location permission. The result comes back
        // with request code 1 and restarts discovery.
        if (android.support.v4.content.n_2.a(k(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            a(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        new BluetoothDeviceDialog().a(j(), "dialog:deviceDiscovery");
    }
    
    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array (request cancelled) counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startDeviceDiscovery();
                else {
                    // Offer a shortcut to the app's system details page, where the permission can
                    // be granted by hand.
                    Snackbar snackbar = Snackbar.a(k0(), R.string.toast_no_permission, Snackbar.LENGTH_LONG);
                    snackbar.a(R.string.button_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri pkgUri = Uri.fromParts("package", k().getPackageName(), null);
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri);
                            intent
                                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                
                            // Start the settings screen only if some activity can handle the
                            // intent.
                            if (IntentFactory.canResolveIntent(k(), intent))
                                a(intent);
                        }
                    });
                    snackbar.f();
                }
                break;
            }
            default: {
                super.a(requestCode, permissions, grantResults);
                break;
            }
        }
    }
    
    @Override
    public void onDialogShown(m_2 dialog) {
        // Dialogs are configured when shown, matched by the tag they were shown with. A new tag
        // needs a case here and in onButtonClick.
        String dialogTag = dialog.C();
        switch (dialogTag) {
            case "dialog:bluetoothEnable": {
                MessageDialog d = (MessageDialog)dialog;
                d.setTitle(R.string.title_question);
                d.setMessageRes(R.string.message_bluetooth_enable);
                // No is the default, so nothing changes unless the user confirms.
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
    
    @Override
    public void onButtonClick(m_2 dialog, int which) {
        String dialogTag = dialog.C();
        switch (dialogTag) {
            case "dialog:bluetoothEnable": {
                switch (which) {
                    default: {
                        // Any button other than Yes just dismisses.
                        dialog.j0();
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        dialog.j0();
                        // enable() switches Bluetooth on directly, so this confirmation is the
                        // user's consent.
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
                        dialog.j0();
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        dialog.j0();
                        // Set by showDeviceRemovalDialog from the stored address.
                        BluetoothDevice device = (BluetoothDevice)dialog.i().getParcelable("device");
                        if (device != null) {
                            String name = device.getName();
                            String address = device.getAddress();
                            boolean paired = (device.getBondState() == BluetoothDevice.BOND_BONDED);
                            // A bonded device must unpair successfully before anything changes; if
                            // unpairing fails, nothing changes and no message is shown. The stored
                            // address is cleared only for a device that was not bonded.
                            if (!paired || BluetoothHelper.removeBond(device)) {
                                if (!paired)
                                    addressPref.setValue(null);
                                removeDevicePref.d(false);
                                FileLogger.log("Bluetooth device removed; name = " + name + ", address = " + address);
                                Snackbar.a(k0(), R.string.toast_device_removed, Snackbar.LENGTH_SHORT).f();
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    @TargetApi(19)
    @Override
    public void onItemClick2(m_2 dialog, AdapterView<?> parent, View view, int position, long id) {
        String dialogTag = dialog.C();
        switch (dialogTag) {
            case "dialog:deviceDiscovery": {
                dialog.j0();
                final DeviceItem item = (DeviceItem)parent.getItemAtPosition(position);
                final BluetoothDevice device = (item != null) ? item.getDevice() : null;
                if (device == null)
                    break;
                // Discovery still running slows down bonding, so it is stopped first.
                if (bluetoothAdapter.isDiscovering())
                    bluetoothAdapter.cancelDiscovery();
                // createBond() needs API 19. It returns false if bonding could not start, and then
                // nothing is awaited. The result arrives later through BondStateReceiver.
                if (device.createBond())
                    pendingDevice = device;
                break;
            }
        }
    }
    
    /**
     * Ignores broadcasts for any device other than the pending one. BOND_BONDING is intermediate
     * and keeps waiting. BOND_NONE, or the Integer.MIN_VALUE used when the extra is missing, drops
     * the pending device without saving anything.
     */
    public void onBondStateChanged(BluetoothDevice device, int bondState) {
        if (pendingDevice != null) {
            if (pendingDevice.equals(device)) {
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDED: {
                        addressPref.setValue(device.getAddress());
                        removeDevicePref.d(true);
                        FileLogger.log("Bluetooth device added; name = " + device.getName() + ", address = " + device.getAddress());
                        Snackbar.a(k0(), R.string.toast_device_added, Snackbar.LENGTH_SHORT).f();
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
    
    @Override
    public boolean a(Preference preference) {
        if (preference.p()) {
            switch (preference.h()) {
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
        return super.a(preference);
    }
    
    private void showDeviceRemovalDialog() {
        if (bluetoothAdapter == null)
            return;
        
        String address = addressPref.getValue();
        // checkBluetoothAddress rejects null and malformed addresses. getRemoteDevice would throw
        // IllegalArgumentException for them.
        if (!BluetoothAdapter.checkBluetoothAddress(address))
            return;
            
        Bundle args = new Bundle(1);
        args.putParcelable("device", bluetoothAdapter.getRemoteDevice(address));
        
        MessageDialog d = new MessageDialog();
        d.k(args);
        
        d.a(j(), "dialog:deviceRemoval");
    }
    
    @Override
    public boolean a(Preference preference, Object newValue) {
        switch (preference.h()) {
            case "fiscal:interface": {
                ConnectionType connType = ConnectionType.parse((String)newValue, ConnectionType.NONE);
                // Returning false rejects the change, so the previous interface stays selected.
                if (!connType.isAvailable(k())) {
                    Snackbar.a(k0(), R.string.toast_device_interface_unavailable, Snackbar.LENGTH_LONG).f();
                    return false;
                }
                
                updatePreferenceStates(connType);
                if (connType == ConnectionType.BLUETOOTH)
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
                        new MessageDialog().a(j(), "dialog:bluetoothEnable");
                break;
            }
        }
        return true;
    }
    
    /**
     * The Bluetooth and network groups are mutually exclusive. NONE and any other type switch both
     * groups off.
     */
    private void updatePreferenceStates(ConnectionType connType) {
        switch (connType) {
            case NETWORK: {
                addressPref.f(false);
                addDevicePref.f(false);
                removeDevicePref.f(false);
                channelPref.f(false);
                securePref.f(false);
                
                networkAddressPref.f(true);
                portPref.f(true);
                break;
            }
            case BLUETOOTH: {
                addressPref.f(true);
                addDevicePref.f(true);
                removeDevicePref.f(true);
                channelPref.f(true);
                securePref.f(true);
                
                networkAddressPref.f(false);
                portPref.f(false);
                break;
            }
            default: {
                addressPref.f(false);
                addDevicePref.f(false);
                removeDevicePref.f(false);
                channelPref.f(false);
                securePref.f(false);
                
                networkAddressPref.f(false);
                portPref.f(false);
                break;
            }
        }
    }
    
    @Override
    public void W() {
        super.W();
        // Must stay paired with the unregister call in V(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException, and bond results that arrive while it is
        // unregistered are lost.
        k().registerReceiver(bondReceiver, bondReceiver.filter);
    }
    
    @Override
    public void V() {
        super.V();
        k().unregisterReceiver(bondReceiver);
    }
    
    /**
     * Forwards bond-state broadcasts to onBondStateChanged.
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
            // Defensive check that only actions listed in the filter are handled.
            if (!filter.hasAction(action))
                return;
                
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Integer.MIN_VALUE marks a missing extra. It falls into the default branch of
                    // onBondStateChanged.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    onBondStateChanged(device, bondState);
                    break;
                }
            }
        }
        
    }
}
