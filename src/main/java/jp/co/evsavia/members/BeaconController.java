/*
 * Starts or stops the beacon monitoring service through the application context. Starting passes
 * four gates in order: Android 4.3 or later with Bluetooth LE, the beacon function setting, the
 * user switch, and Bluetooth being on. It returns with a debug log at the first gate that fails;
 * stopping has no gates.
 */
package jp.co.evsavia.members;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Beaconの受信サービスのスタートとストップを管理します．
 */
public class BeaconController {
    private static final String TAG = "BeaconController";

    /**
     * Bluetoothがサポートされているかと，ON/OFFの確認を行い，ONの場合はサービスをスタートさせます．
     */
    public static void startMonitoring() {
        Context context = MyApplication.getInstance().getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(!CommonUtilities.getBeaconFunctionSetting(appSharedPrefs)) {
                // ビーコン機能利用設定がOFFの場合
                Log.d(TAG, "ビーコン機能利用設定がOFFです");
                return;
            }
            // The user switch defaults to on, so a preference that was never written does not
            // block monitoring.
            if (!appSharedPrefs.getBoolean("pref_beacon_switch", true)) {
                Log.d(TAG, "ユーザ設定がOFFです");
                return;
            }
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                Log.d(TAG, "BluetoothがOFFです");
                return;
            }
            // サービスの開始
            Log.d(TAG, "Beacon検知を開始する");
            context.startService(new Intent(context, BeaconMonitoringService.class));
        } else {
            Log.d(TAG, "BLE非対応です");
        }
    }

    /**
     * Bluetoothの監視スタートと異なり，必ず，サービスを停止させます．
     */
    public static void stopMonitoring() {
        Context context = MyApplication.getInstance().getApplicationContext();
        // Called unconditionally; Android treats stopping a service that is not running as a
        // no-op.
        context.stopService(new Intent(context, BeaconMonitoringService.class));
    }

}
