/*
 * Runs a Bluetooth LE scan while the service is started and, for each advertisement that decodes
 * as a registered beacon, looks up that beacon's action in the local database. An action with a
 * purchase item code sends a server request that grants visit points. That request is throttled
 * per beacon by a timestamp kept in its own preferences file, and its result is shown in a dialog.
 * Any other action is checked for period validity and for a minimum interval since the beacon's
 * last notification. It is then shown as a dialog or a status-bar notification and recorded in two
 * history tables.
 */
package jp.co.evsavia.members;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import jp.co.evsavia.members.db.DatabaseOpenHelper;
import jp.co.evsavia.members.db.dao.BeaconActionDao;
import jp.co.evsavia.members.db.dao.BeaconDao;
import jp.co.evsavia.members.db.dao.BeaconNotificationHisDao;
import jp.co.evsavia.members.db.dao.BeaconNotificationHisTransFilDao;
import jp.co.evsavia.members.db.dao.BeaconShopDao;
import jp.co.evsavia.members.db.dao.EventDao;
import jp.co.evsavia.members.db.dao.NewsDao;
import jp.co.evsavia.members.db.dao.ShopDao;
import jp.co.evsavia.members.db.entity.BeaconActionEntity;
import jp.co.evsavia.members.db.entity.BeaconEntity;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisBaseEntity;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisEntity;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisTransFilEntity;
import jp.co.evsavia.members.db.entity.BeaconShopEntity;
import jp.co.evsavia.members.db.entity.EventEntity;
import jp.co.evsavia.members.db.entity.NewsEntity;
import jp.co.evsavia.members.db.entity.ShopEntity;

/**
 * Beacon をスキャンし，登録済みの Beacon を検知したらお知らせ・クーポンの通知，または来店ポイントの付与を行います．
 */
public class BeaconMonitoringService extends Service implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = "BeaconMonitoringService";
    /** 来店ポイントの最終来店日時を保存するプリファレンス */
    public static final String VISIT_POINT_PREFERENCES_NAME = "visit_point_last_info";

    /**
     * Non-null once scanning has started; onStartCommand treats it as the flag that a scan is
     * already running, and onDestroy uses it to decide whether there is a scan to stop.
     */
    private BluetoothAdapter bluetoothAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses any bind request.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 多重スキャン防止
        if (bluetoothAdapter == null) {
            Log.d(TAG, "スキャン開始");
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.startLeScan(this);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance's adapter field is null, so onStartCommand starts scanning again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (bluetoothAdapter != null) {
            Log.d(TAG, "スキャン停止");
            bluetoothAdapter.stopLeScan(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Beacon beacon;
        try {
            // Any advertisement that Beacon.create rejects ends here, so non-beacon devices never
            // reach the database.
            beacon = Beacon.create(rssi, scanRecord);
        } catch (Beacon.BeaconDecodeException e) {
            // iBeacon 以外は無視
            return;
        }

        // The same writable handle is passed to every DAO below and on to notifyNewsOrCoupon.
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(this).getWritableDatabase();
        // Rows flagged deleted are excluded, so an unknown or deleted beacon stops processing
        // here.
        BeaconEntity beaconEntity = new BeaconDao(db).findByUuidAndMajorAndMinor(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
        if (beaconEntity == null) {
            return;
        }
        BeaconActionEntity action = new BeaconActionDao(db).findByBeaconId(beaconEntity.getBeaconId());
        if (action == null) {
            Log.d(TAG, "beaconActionデータが存在しない: " + beaconEntity.getBeaconId());
            return;
        }

        // 0 when no member is logged in; the value is still passed on and ends up in the server
        // URL or the history rows unchanged.
        int memberId = CommonUtilities.getLoginMemberId(getSharedPreferences("brand_pref", MODE_PRIVATE));
        // A non-empty purchase item code selects visit points, and null or "" selects the
        // news/coupon path, so one action never does both.
        if (!TextUtils.isEmpty(action.getPurchaseItemCd())) {
            addVisitPoint(action, memberId);
        } else {
            notifyNewsOrCoupon(db, action, memberId);
        }
    }

    /*** 来店ポイント付与 (前回付与から controlVal 秒以内は付与しない) ***/
    private void addVisitPoint(BeaconActionEntity action, int memberId) {
        // Kept apart from "brand_pref"; VisitPointLastInfo stores one last-grant time per beacon
        // id.
        final SharedPreferences pref = getSharedPreferences(VISIT_POINT_PREFERENCES_NAME, MODE_PRIVATE);
        final int beaconId = action.getBeaconId();
        try {
            // The grant goes ahead when no time is saved for this beacon, or when checkElapsed
            // reports that controlVal has passed since the saved time.
            if (VisitPointLastInfo.exists(pref, beaconId) && !VisitPointLastInfo.load(pref, beaconId).checkElapsed(action.getControlVal())) {
                Log.d(TAG, "前回の来店ポイント付与から指定時間経過していない: " + beaconId);
                return;
            }
        } catch (ParseException e) {
            // A saved time that cannot be parsed is logged and treated like no time, so the grant
            // still proceeds.
            Log.w(TAG, e.toString());
        }

        // Created before the request so the callback, which runs on the main thread after the
        // request finishes, can use it.
        final RegionNotifier notifier = new RegionNotifier(this);
        new HttpAsyncTask() {
            @Override
            protected void onPostExecute(String body) {
                // A null body means either a network error or a non-200 status from HttpAsyncTask;
                // both are reported as failure.
                if (body != null && ServerUtils.isResponseSuccess(body)) {
                    // The time is saved only after a successful response, so a failed request does
                    // not start the waiting interval and the next detection retries.
                    new VisitPointLastInfo(pref, beaconId, new Date()).save();
                    notifier.addVisitPointResultDialog("来店ポイントを付与しました。");
                } else {
                    notifier.addVisitPointResultDialog("来店ポイントの付与に失敗しました。");
                }
            }
        }.execute(ServerUtils.getGrantPointByDetailUrl(Integer.toString(memberId), action.getPurchaseItemCd()));
    }

    /*** お知らせ・クーポン通知 (GeofenceTransitionsIntentService と同じ判定) ***/
    private void notifyNewsOrCoupon(SQLiteDatabase db, BeaconActionEntity action, int memberId) {
        // Control id 1 is checked against a news row and 2 against an event row; any other value
        // skips the period check and carries on.
        if (action.getControlId() == 1) {
            NewsEntity newsEntity = new NewsDao(db).findByNewsId(action.getActionId());
            if (newsEntity == null || !CommonUtilities.checkNewsInPeriod(newsEntity)) {
                return;
            }
        } else if (action.getControlId() == 2) {
            EventEntity eventEntity = new EventDao(db).findByEventId(action.getActionId());
            if (eventEntity == null || !CommonUtilities.checkEventAvailable(eventEntity)) {
                return;
            }
        }

        BeaconNotificationHisDao beaconNotificationHisDao = new BeaconNotificationHisDao(db);
        // The interval is measured from the newest history row for this beacon, and the insert at
        // the end of this method creates that row, so each notification starts the next waiting
        // period.
        if (!GeofenceTransitionsIntentService.canNotification(
                beaconNotificationHisDao.findByBeaconIdOfLatestUpdate(action.getBeaconId()), action.getControlVal())) {
            Log.d(TAG, "前回通知日時から指定時間経過していない: " + action.getControlVal());
            return;
        }

        BeaconShopEntity beaconShopEntity = new BeaconShopDao(db).findByBeaconId(action.getBeaconId());
        // A missing beacon-to-shop link and a missing shop row both end here without notifying.
        ShopEntity shopEntity = beaconShopEntity == null ? null : new ShopDao(db).findByShopId(beaconShopEntity.getShopId());
        if (shopEntity == null) {
            Log.d(TAG, "beaconに紐づく店舗が存在しない: " + action.getBeaconId());
            return;
        }

        RegionNotificationContent content = new RegionNotificationContent(
                shopEntity.getShopId(), action.getBeaconId(), memberId, action.getActionId(), action.getControlId(),
                shopEntity.getLatitude(), shopEntity.getLongitude());
        RegionNotifier notifier = new RegionNotifier(this);
        // Passes the application context because isForeground casts its argument to MyApplication.
        if (CommonUtilities.isForeground(getApplicationContext())) {
            notifier.dialog(content);
        } else {
            notifier.statusBar(content);
        }

        // 通知履歴と，次回の通知履歴送信で送る一時退避データを登録
        Date now = new Date();
        // Both rows get the same now value, so the history time and the transfer row's update time
        // match.
        BeaconNotificationHisEntity his = toHisEntity(content, new BeaconNotificationHisEntity());
        his.setNotificationDatetime(now);
        beaconNotificationHisDao.insert(his);

        BeaconNotificationHisTransFilEntity transFil = toHisEntity(content, new BeaconNotificationHisTransFilEntity());
        transFil.setUpdateDatetime(now);
        new BeaconNotificationHisTransFilDao(db).insert(transFil);
    }

    /**
     * Copies the five fields shared by both history entity types and returns the same object, so
     * the caller keeps its concrete type.
     */
    private static <E extends BeaconNotificationHisBaseEntity> E toHisEntity(RegionNotificationContent content, E entity) {
        entity.setBeaconId(content.getBeaconId());
        entity.setShopId(content.getShopId());
        entity.setControlId(content.getControlId());
        entity.setActionId(content.getActionId());
        entity.setMemberId(content.getMemberId());
        return entity;
    }
}
