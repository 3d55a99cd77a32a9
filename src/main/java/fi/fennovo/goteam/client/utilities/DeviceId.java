package fi.fennovo.goteam.client.utilities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.persistence.Preferences;

/**
 * Generates and stores the deviceId. The deviceId is the MD5 hash of the first
 * available identifier from the sources listed in {@link ID}.
 */

public class DeviceId {
    /*
     * Returns the deviceId stored in Preferences.
     */
    public static String deviceId() {
        String deviceId;

        // Null until generateDeviceIdIfNeeded has stored an id.
        deviceId = Preferences.getUuid();

        return deviceId;
    }

    /**
     * Generates and stores a deviceId if none is stored yet.
     */
    public static void generateDeviceIdIfNeeded(Context ctx) {
        Context context = ctx.getApplicationContext();

        // The unlocked check avoids synchronizing once an id exists. The re-check inside the lock
        // keeps two threads from storing different ids.
        if(Preferences.getUuid() == null) {
            synchronized (DeviceId.class) {

                // after synchronizing, check that the deviceId is still
                // not available from storage and continue
                if(Preferences.getUuid() == null) {
                    String uuid = null;
                    // Declaration order is the priority: telephony id, Wi-Fi MAC, Bluetooth MAC,
                    // then ANDROID_ID. The first non-null value wins.
                    for (ID id : ID.values()) {
                        try {
                            uuid = id.getId(context);
                        } catch (SecurityException e) {
                            uuid = null;
                        }
                        if (uuid != null)
                            break;
                    }

                    uuid = MD5.calculateMD5(uuid);
                    Log.d("GoTeam", "generated deviceId: " + uuid);
                    Preferences.setUuid(uuid);
                }
            }
        }
        else
        {
            // a stored id longer than an MD5 hex string is replaced by its MD5 hash
            if( Preferences.getUuid().length() > 32 )
                Preferences.setUuid( MD5.calculateMD5( Preferences.getUuid() ) );
        }
    }
    
    /**
     * Throws instead of returning null when a permission is missing.
     * generateDeviceIdIfNeeded catches the exception and moves on to the next source.
     */
    private static void assertPermission (Context ctx, String permission) {
        PackageManager pm = ctx.getPackageManager();
        int res = pm.checkPermission(permission, ctx.getPackageName());
        if (res != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission " + permission + " is required");
    }

    private static enum ID {
        TELEPHONY_ID {
            @Override
            String getId (Context ctx) {
                TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService (Context.TELEPHONY_SERVICE);
                if (telephonyManager == null)
                    return null;
                assertPermission (ctx, Manifest.permission.READ_PHONE_STATE);
                return telephonyManager.getDeviceId();
            }
        },

        WIFI_MAC {
            @Override
            String getId (Context ctx) {
                WifiManager wifiManager = (WifiManager) ctx.getSystemService (Context.WIFI_SERVICE);
                if (wifiManager == null)
                    return null;
                assertPermission (ctx, Manifest.permission.ACCESS_WIFI_STATE);
                return wifiManager.getConnectionInfo().getMacAddress();
            }
        },

        BLUETOOTH_MAC {
            @Override
            String getId (Context ctx) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null)
                    return null;
                assertPermission (ctx, Manifest.permission.BLUETOOTH);
                return bluetoothAdapter.getAddress();
            }
        },

        ANDROID_ID {
            @Override
            String getId (Context ctx) {
                String id = Settings.Secure.getString (ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                // this constant value is not unique per device, so it is ignored
                final String BUGGY_ANDROID_ID = "9774d56d682e549c";
                if (BUGGY_ANDROID_ID.equals (id))
                    id = null;
                return id;
            }
        };

        abstract String getId (Context ctx);
    }
}
