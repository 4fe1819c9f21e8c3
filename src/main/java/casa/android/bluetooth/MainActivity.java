/*
 * Hosts the main and preferences fragments in one container and swaps between them. Both fragments
 * are built before super.onCreate and served by a fragment factory. On Android 12 and later it
 * first asks for BLUETOOTH_CONNECT, then reads the adapter name, passes it to the preferences,
 * picks a default peer from the bonded devices and stores a device_id once. Permission replies are
 * routed by request code, either to the device name setup or to MainFragment.startGateway.
 */
package casa.android.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.preference.PreferenceManager;

import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that onRequestPermissionsResult matches to pick which handler gets the reply.
     */
    public static final int DEVICE_NAME_PERMISSION = 0;
    public static final int PEER_NAME_PERMISSION   = 5;
    public static final int START_GATEWAY_PERMISSION = 10;

    private MainFragment mainFragment;
    private PreferencesFragment prefsFragment;

    private String deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences fragment is created first because MainFragment takes it in its
        // constructor.
        prefsFragment = new PreferencesFragment(this);
        mainFragment = new MainFragment(this, prefsFragment);

        // The fragments take the activity in their constructors, so those that super.onCreate
        // restores after a rotation or a process restart are these new ones.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
                if (className.equals(MainFragment.class.getName()))
                    return mainFragment;
                if (className.equals(PreferencesFragment.class.getName()))
                    return prefsFragment;
                return super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setFragment(mainFragment);

        // The device name can be set later, from the permission reply, so getDeviceName() returns
        // null until then.
        checkPermissionAndSetDeviceName();
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void onBackPressed() {
        Fragment currFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Back leaves the activity only from the main fragment; from any other fragment it returns
        // to the main one.
        if (currFragment == mainFragment){
            super.onBackPressed();
        }else{
            setFragment(mainFragment);
        }
    }

    public void setFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();

    }

    public String[] getBluetoothPeers()
    {
        // An empty array is returned until the device name is known, that is until the permission
        // was granted and an adapter was found.
        if (deviceName != null) {
            BluetoothAdapter adapter = getAdapter();
            if (adapter != null) {
                Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                // The array is sized from the bonded set and filled in its iteration order.
                String[] stringDevices = new String[pairedDevices.size()];
                int i = 0;
                for (BluetoothDevice device : pairedDevices)
                    stringDevices[i++] = device.getName();
                return stringDevices;
            }
        }
        return new String[0];
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == DEVICE_NAME_PERMISSION) {
            setDeviceName(isGranted(Manifest.permission.BLUETOOTH_CONNECT, permissions, grantResults));
        } else if (requestCode == START_GATEWAY_PERMISSION) {
            // Passes whether BLUETOOTH_SCAN was granted for the request made with
            // START_GATEWAY_PERMISSION.
            mainFragment.startGateway(isGranted(Manifest.permission.BLUETOOTH_SCAN, permissions, grantResults));
        }
    }

    private boolean isGranted(String permission, String[] permissions, int[] grantResults) {
        // Walks the parallel permission and result arrays; a permission that is absent, as with
        // empty arrays from a cancelled request, counts as denied.
        for (int i=0; i<permissions.length; i++)
            if (permissions[i].equals(permission))
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
        return false;
    }

    private void checkPermissionAndSetDeviceName() {
        // Below Android 12 no runtime request is made, and the permission is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, DEVICE_NAME_PERMISSION);
        else
            setDeviceName(true);
    }

    private void setDeviceName(boolean granted) {
        if (granted) {
            BluetoothAdapter adapter = getAdapter();
            if (adapter != null) {
                deviceName = adapter.getName();
                prefsFragment.setDeviceName(deviceName);
                setPeerName();
            }
        }
        // Runs even when the permission is denied or there is no adapter, so a device_id is
        // derived either way.
        setDeviceId();
    }

    private void setDeviceId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String devID = sharedPref.getString("device_id", "");
        if (devID.isEmpty()){
            if (deviceName == null  || deviceName.isEmpty()) {
                // Keeps the id short: the remainder is 0 to 32767, at most four hex digits, so for
                // example a remainder of 1000 gives "simul-3e8".
                long now = System.currentTimeMillis() % 32768; // To shorten the devID
                devID = "simul-"+Long.toHexString(now);
            }
            else  devID = deviceName.replaceAll("[^0-9a-zàâçéèêëîïôûùüæœA-ZÀÂÇÉÈÊËÎÏÔÛÙÜÆŒ_\\-]", "");
            // The id is written only while none is saved, so it stays fixed afterwards. A
            // name-based id keeps ASCII letters, digits, the listed accented letters, underscore
            // and hyphen: "My Phone #2" becomes "MyPhone2".
            sharedPref.edit().putString("device_id", devID).apply();
        }
    }

    private void setPeerName() {
        BluetoothAdapter adapter = getAdapter();
        // With no bonded device the peer becomes NO_PEER, and with exactly one it becomes that
        // device's name. With several, a saved name that is empty or NO_PEER is left alone, one
        // that is still bonded is kept, and any other is cleared to "". Without an adapter it is
        // also cleared.
        String peerName = prefsFragment.getPeerName();
        if (adapter != null) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices.isEmpty())
                peerName = PreferencesFragment.NO_PEER;
            else if (pairedDevices.size() == 1)
                peerName = pairedDevices.iterator().next().getName();
            else if (peerName.isEmpty() || peerName.equals(PreferencesFragment.NO_PEER))
                return;
            else {
                boolean found = false;
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName().equals(peerName)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    return;
                else
                    peerName = "";
            }
        }
        else
            peerName = "";
        // Reached only in the cases that change the peer name; the return statements above leave
        // the saved value untouched.
        prefsFragment.setPeerName(peerName);
    }

    public BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null;
        if (manager != null)
            adapter = manager.getAdapter();

        // Returns null when the service or adapter is missing; the toast is shown only if the
        // preferences say Bluetooth is on.
        if (adapter == null && prefsFragment.bluetoothOn())
            Toast.makeText(this, "Bluetooth not supported", Toast.LENGTH_LONG).show();

        return adapter;
    }

}
