/*
 * Drives beacon monitoring end to end. The test plays the Bluetooth adapter, feeding built
 * advertisement records to the scan callback that BeaconMonitoringService registers, then checks
 * notifications, history rows, visit-point grants and dialogs. Setup seeds one shop, one event,
 * and two beacons on the same UUID and major value, each with minor equal to its beacon id and one
 * action, so scans find beacon 7 or 8 by minor value. Other tests cover the device and setting
 * checks that allow monitoring, record decoding and proximity, and the stored time of the last
 * visit point.
 */
package jp.co.evsavia.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import jp.co.evsavia.members.db.DatabaseOpenHelper;
import standin.StandInServer;

/** ビーコン検知 (テストが Bluetooth アダプタとしてスキャン結果を渡す) と来店ポイント */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends AppTestBase {
    /**
     * Kept in upper case here while the seeded rows use toLowerCase. decodeReadsIBeaconRecordsOnly
     * expects getProximityUUID to return this upper-case form, so the beacon lookup must bridge
     * the difference in case.
     */
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String HIS = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS;
    /**
     * Shadow of the default adapter, used both to switch Bluetooth and to reach the scan callback
     * the service registered.
     */
    private ShadowBluetoothAdapter adapter;

    @Before
    public void setUpDeviceAndBeacons() {
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        allowMonitoring();
        // Member id 777 is what the history rows and the server member in the visit-point test are
        // keyed on.
        pref.edit().putString("id", "777").commit();
        // ビーコン7: 店舗1のクーポン(イベント10), ビーコン8: 来店ポイント(P001)
        insert(DatabaseOpenHelper.TABLE_NAME_SHOP, "shop_id", 1, "latitude", "35.5", "longitude", "139.25", "update_datetime", "2026-01-01 00:00:00");
        insert(DatabaseOpenHelper.TABLE_NAME_EVENT, "event_id", 10, "period_start", "2020-01-01 00:00:00");
        for (int beacon = 7; beacon <= 8; beacon++) {
            insert(DatabaseOpenHelper.TABLE_NAME_BEACON, "beacon_id", beacon, "proximity_uuid", UUID.toLowerCase(), "major_val", 1,
                    "minor_val", beacon, "update_datetime", "2026-01-01 00:00:00");
            insert(DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP, "beacon_shop_id", beacon, "beacon_id", beacon, "shop_id", 1,
                    "update_datetime", "2026-01-01 00:00:00");
        }
        // Beacon 7 has no purchase item code and action 10, matching event 10; beacon 8 has action
        // 0 and item P001. Both have control_val 3600, and the repeat scans below fall inside that
        // interval.
        insert(DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION, "beacon_action_id", 1, "beacon_id", 7, "control_id", 2, "action_id", 10,
                "control_val", 3600, "update_datetime", "2026-01-01 00:00:00");
        insert(DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION, "beacon_action_id", 2, "beacon_id", 8, "control_id", 2, "action_id", 0,
                "control_val", 3600, "purchase_item_cd", "P001", "update_datetime", "2026-01-01 00:00:00");
    }

    /** BLE 対応・機能設定 ON・ユーザー設定 ON・Bluetooth ON */
    private void allowMonitoring() {
        // Each line sets one condition that startMonitoring checks;
        // startMonitoringOnlyWhenEveryCheckAllows turns them off one at a time.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        settings.edit().putBoolean("beacon_function_setting", true).putBoolean("pref_beacon_switch", true).commit();
        adapter.setEnabled(true);
    }

    /** iBeacon のアドバタイズデータ */
    private static byte[] record(String uuid, int major, int minor) {
        // Bytes 0 to 8 take the fixed prefix and 9 to 24 the 16 UUID bytes. Bytes 25 to 26 take
        // major and 27 to 28 minor, each high byte first. Byte 29 is fixed and byte 30 stays zero.
        // For example, major 258 gives 0x01 then 0x02.
        byte[] record = new byte[31];
        byte[] prefix = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(prefix, 0, record, 0, prefix.length);
        String hex = uuid.replace("-", "");
        // Each pair of hex digits becomes one byte; parseInt accepts either case, so an upper- or
        // lower-case UUID gives the same record.
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // The casts keep the low 8 bits, so minor 65535 becomes 0xFF, 0xFF, and any value above
        // 65535 would lose its upper bits.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return record;
    }

    private void scan(byte[] record) {
        // Passes a null device and -59 as the signal strength. idle() then runs the work the
        // callback posted to the main looper.
        adapter.getSingleLeScanCallback().onLeScan(null, -59, record);
        idle();
    }

    private ServiceController<BeaconMonitoringService> startService() {
        // create() and then startCommand with flags 0 and start id 1 starts the service the way
        // the system would.
        return Robolectric.buildService(BeaconMonitoringService.class).create().startCommand(0, 1);
    }

    @Test
    public void startMonitoringOnlyWhenEveryCheckAllows() {
        BeaconController.startMonitoring();
        // getNextStartedService removes the intent it returns, so the nulls below see only
        // services started by the later calls.
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Runnable[] offs = {
                () -> settings.edit().putBoolean("beacon_function_setting", false).commit(),
                () -> settings.edit().putBoolean("pref_beacon_switch", false).commit(),
                () -> adapter.setEnabled(false),
                () -> shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)};
        for (Runnable off : offs) {
            // Restoring all four conditions before turning one off means each pass tests exactly
            // one missing condition.
            allowMonitoring();
            off.run();
            BeaconController.startMonitoring();
            assertNull(shadowOf(app).getNextStartedService());
        }
        // The stop request goes out even though the last pass left BLE support off.
        BeaconController.stopMonitoring();
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // サービスはスキャンし，終了でスキャンを止める
        ServiceController<BeaconMonitoringService> service = startService();
        // A started service registers exactly one scan callback, and destroy removes it.
        assertEquals(1, adapter.getLeScanCallbacks().size());
        service.destroy();
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void couponBeaconNotifiesOncePerInterval() {
        startService();
        scan(record(UUID, 1, 7));
        // The second scan comes within the 3600 interval of beacon 7, so it adds no second
        // notification or history row.
        scan(record(UUID, 1, 7));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(1, count(HIS, "beacon_id = 7 and shop_id = 1 and member_id = 777 and control_id = 2 and action_id = 10"));
        // The same detection is also kept as one row in the unsent-history table.
        assertEquals(1, count(DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL, "beacon_id = 7 and shop_id = 1"));
    }

    @Test
    public void purchaseItemBeaconGrantsVisitPointsOncePerInterval() {
        // The server member starts with no granted items; grantedItems records what the app sends
        // for this member.
        StandInServer.Member member = server.addMember("777", null, "");
        startService();
        scan(record(UUID, 1, 8));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(AddVisitPointDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog receives its text through the "message" extra.
        assertEquals("来店ポイントを付与しました。", dialog.getStringExtra("message"));
        assertEquals(List.of("P001"), member.grantedItems);

        // Within the 3600 interval the second scan neither grants P001 again nor opens another
        // dialog.
        scan(record(UUID, 1, 8));
        assertEquals(1, member.grantedItems.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unregisteredBeaconAndOtherRecordsAreIgnored() {
        startService();
        // Major 2 matches no seeded beacon, and the three-byte record is too short for the layout
        // record() builds, so neither scan triggers anything.
        scan(record(UUID, 2, 7));
        scan(new byte[]{0x02, 0x01, 0x06});
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, count(HIS, null));
    }

    @Test
    public void decodeReadsIBeaconRecordsOnly() {
        // 258 uses both bytes of major, and 65535 fills both bytes of minor and comes back
        // positive, so the two-byte fields are read high byte first and unsigned.
        Beacon beacon = Beacon.create(-59, record(UUID, 258, 65535));
        assertEquals(UUID, beacon.getProximityUUID());
        assertEquals(258, beacon.getMajor());
        assertEquals(65535, beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
        // Proximity follows the first argument of create: -59 gives NEAR, -30 IMMEDIATE, -118 FAR
        // and 0 UNKNOWN.
        assertEquals(Beacon.Proximity.NEAR, beacon.getProximity());
        assertEquals(Beacon.Proximity.IMMEDIATE, Beacon.create(-30, record(UUID, 1, 1)).getProximity());
        assertEquals(Beacon.Proximity.FAR, Beacon.create(-118, record(UUID, 1, 1)).getProximity());
        assertEquals(Beacon.Proximity.UNKNOWN, Beacon.create(0, record(UUID, 1, 1)).getProximity());

        byte[] wrongPrefix = record(UUID, 1, 1);
        // Changing one byte of the fixed prefix is enough for decode to reject the record.
        wrongPrefix[5] = 0x4D;
        assertThrows(Beacon.BeaconDecodeException.class, () -> Beacon.decode(-59, wrongPrefix));
        // A 30-byte copy, one byte fewer than record() builds, is also rejected.
        byte[] shortRecord = new byte[30];
        System.arraycopy(record(UUID, 1, 1), 0, shortRecord, 0, 30);
        assertThrows(Beacon.BeaconDecodeException.class, () -> Beacon.decode(-59, shortRecord));
    }

    @Test
    public void visitPointLastInfoSavesLoadsAndChecksElapsed() throws Exception {
        SharedPreferences visits = app.getSharedPreferences(BeaconMonitoringService.VISIT_POINT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The entry is saved for id 12 with a time 120 s in the past. checkElapsed(60) holds
        // because 120 s have passed, and checkElapsed(600) does not. Loading an id with no saved
        // entry throws rather than returning null.
        new VisitPointLastInfo(visits, 12, new Date(System.currentTimeMillis() - 120_000)).save();
        assertTrue(VisitPointLastInfo.exists(visits, 12));
        assertFalse(VisitPointLastInfo.exists(visits, 13));
        VisitPointLastInfo loaded = VisitPointLastInfo.load(visits, 12);
        assertTrue(loaded.checkElapsed(60));
        assertFalse(loaded.checkElapsed(600));
        assertThrows(IllegalArgumentException.class, () -> VisitPointLastInfo.load(visits, 13));
    }
}
