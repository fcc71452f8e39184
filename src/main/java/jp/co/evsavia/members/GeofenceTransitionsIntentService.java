/*
 * Receives geofence transition intents from Play Services and turns them into shop notifications
 * and changes to beacon monitoring. On an error it logs a message. If geofencing is unavailable
 * and the app has no activity, it also stops beacon monitoring. On entry, each triggering
 * geofence's request id is parsed as a shop id, onGeofenceShopEnter decides whether to notify by
 * dialog or status bar, and the Geofencing singleton records ENTER before beacon monitoring
 * starts. On exit, EXIT is recorded and monitoring stops once the app has no activity and no fence
 * is still entered. Each shown notification is stored locally and posted, together with earlier
 * unsent history rows, to a web API; a failed post queues the new record for the next attempt.
 */
package jp.co.evsavia.members;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;

import jp.co.evsavia.members.db.DatabaseOpenHelper;
import jp.co.evsavia.members.db.dao.BeaconNotificationHisDao;
import jp.co.evsavia.members.db.dao.BeaconNotificationHisTransFilDao;
import jp.co.evsavia.members.db.dao.EventDao;
import jp.co.evsavia.members.db.dao.NewsDao;
import jp.co.evsavia.members.db.dao.ShopActionDao;
import jp.co.evsavia.members.db.dao.ShopDao;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisEntity;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisTransFilEntity;
import jp.co.evsavia.members.db.entity.EventEntity;
import jp.co.evsavia.members.db.entity.NewsEntity;
import jp.co.evsavia.members.db.entity.ShopActionEntity;
import jp.co.evsavia.members.db.entity.ShopEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジオフェンス領域の侵入を感知して、お知らせ、イベントを出し分けるためのクラス
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();
    /**
     * Assigned only after an event passes the error check; onGeofenceShopEnter and the
     * asynchronous upload callback both read it, so it must be set before either runs.
     */
    private Context context;

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
        Log.d(TAG, "Created");
    }

    /**
     * GeofenceのInputとして登録されているRequestIntentが送られてきた場合の処理
     * */
    @Override
    protected void onHandleIntent(Intent intent) {
        // fromIntent pulls the error code, transition type and triggering fences out of the intent
        // extras.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        Log.d(TAG, "catch a intent");

        // An errored event carries no usable transition, so the method returns without touching
        // any stored geofence state.
        if (geofencingEvent.hasError()) {
            String errorMessage = getErrorString(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);

            // ジオフェンスが利用できない場合は、ビーコンの通知機能を停止する
            if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                // Monitoring is stopped only when no activity is shown; with an activity on screen
                // it keeps running.
                if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY) {
                    Log.d(TAG, "ビーコン検知を停止する");
                    BeaconController.stopMonitoring();
                }
            }
            return;
        }

        // Set here, after the error check, because the database helper, SharedPreferences and
        // notifier used further down all need a context.
        context = this.getApplicationContext();

        // ジオフェンストリガーが、侵入もしくは脱出だったとき
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // ジオフェンスへ侵入したとき
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                // Request ids are expected to be decimal shop ids; onGeofenceShopEnter catches its
                // own failures, so the ENTER state below is recorded even when no notification is
                // shown.
                onGeofenceShopEnter(Integer.parseInt(geofence.getRequestId()));
                // 侵入を記録
                Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.ENTER);
            }

            // BeaconのMonitoringを開始させる
            Log.d(TAG, "ビーコン検知を開始する");
            // Starts after every entered fence in the event has been processed, whether or not any
            // notification was shown.
            BeaconController.startMonitoring();

        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            Log.d(TAG, "ApplicationState: " + MyApplication.getInstance().getApplicationState().toString());

            // ジオフェンスから脱出したとき
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {

                Log.d(TAG, String.format("ショップID: %s のGeofenceから退場", geofence.getRequestId()));

                // 脱出を記録
                Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.EXIT);

                // アプリのバックグランドで動作中、かつ、どのGeofenceにも未侵入だとき、BeaconのMonitoringを停止させる
                if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY) {
                    // isEntering scans all stored fences, so with two overlapping fences, leaving
                    // one keeps monitoring alive until the other is also exited.
                    if (!Geofencing.getInstance().isEntering()) {
                        Log.d(TAG, "ビーコン検知を停止する");
                        // ビーコンのMonitoringを停止する
                        BeaconController.stopMonitoring();
                    }
                }

            }
        } else {
            // ジオフェンスへの侵入、脱出以外はこのアプリでは処理が行われません
            Log.d(TAG, "ジオフェンスタイプは侵入、退出ではありません");

        }
    }

    /*** ジオフェンス圏内に入った際のお知らせ、イベント通知制御 ***/
    private void onGeofenceShopEnter(int shopId) {
        // Steps run in order: load the shop, find its shop action, check that the news or event it
        // points to exists and is current, enforce the per-shop interval, notify, record history,
        // then post history to the server. Each failed check returns early, and any exception
        // thrown along the way is logged and swallowed by the catch at the end.
        try {

            // One writable handle is shared by every DAO created below.
            SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
            Shop shop;

            ShopDao shopDao = new ShopDao(db);
            ShopEntity shopEntity = shopDao.findByShopId(shopId);
            // Only id, brand ids and coordinates are copied; the coordinates later travel with the
            // notification content.
            shop = new Shop(shopEntity.getShopId(),
                    shopEntity.getBrandIds(),
                    shopEntity.getLatitude(),
                    shopEntity.getLongitude());


            // 各Daoのインスタンス化
            ShopActionDao shopActionDao = new ShopActionDao(db);
            BeaconNotificationHisDao beaconNotificationHisDao = new BeaconNotificationHisDao(db);
            BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
            NewsDao newsDao = new NewsDao(db);
            EventDao eventDao = new EventDao(db);

            if (shopActionDao.findByShopId(shop.getShopId()) != null) {
                Log.d(TAG, "ジオフェンスに反応したShopId: " + shop.getShopId());
            }

            // ショップアクションエンティティ
            ShopActionEntity shopActionEntity = shopActionDao.findByShopId(shop.getShopId());

            // 引数のshopIdをもとにおしらせ、イベントのマージ後のレコードを取得
            if (shopActionEntity == null) {
                Log.d(TAG, "shopActionデータが存在しない: " + shop.getShopId());
                return;
            } else {
                // 存在する場合は、お知らせまたはイベントのデータチェックを行う
                if (shopActionEntity.getControlId() == 1) {
                    // Control id 1 makes actionId a news id and 2 makes it an event id; for any
                    // other control id neither check runs and the flow goes straight to the
                    // interval check.
                    NewsEntity newsEntity = newsDao.findByNewsId(shopActionEntity.getActionId());
                    if (newsEntity == null) {
                        Log.d(TAG, "newsデータが存在しない: " + shopActionEntity.getActionId());
                        return;
                    }

                    // お知らせデータの場合は掲載期間内かの判定を行う
                    if (!CommonUtilities.checkNewsInPeriod(newsEntity)) {
                        Log.d(TAG, "お知らせの掲載期間外です");
                        return;
                    }

                } else if (shopActionEntity.getControlId() == 2) {
                    EventEntity eventEntity = eventDao.findByEventId(shopActionEntity.getActionId());
                    if (eventEntity == null) {
                        Log.d(TAG, "eventデータが存在しない: " + shopActionEntity.getActionId());
                        return;
                    }

                    // イベントデータの場合は利用可能かの判定を行う
                    if (!CommonUtilities.checkEventAvailable(eventEntity)) {
                        return;
                    }

                }
            }

            // 通知履歴に指定した時間内に登録がないかを確認
            BeaconNotificationHisEntity beaconNotificationHisEntity = beaconNotificationHisDao.findByShopIdOfLatestUpdate(shopActionEntity.getShopId());
            // controlVal is a minimum gap in seconds since the latest history row for this shop,
            // whatever its action; for example 3600 blocks a second notification within the hour.
            if (!canNotification(beaconNotificationHisEntity, shopActionEntity.getControlVal())) {
                Log.d(TAG, "前回通知日時から指定時間経過していない: " + shopActionEntity.getControlVal());
                return;
            }

            // ログイン会員ID取得用の設定
            SharedPreferences prefs = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);

            // 通知メッセージの準備
            RegionNotifier notifier = new RegionNotifier(context);
            // Bundles shop, member, action and location; the member id comes from the brand_pref
            // preferences through getLoginMemberId.
            RegionNotificationContent notificationContent = new RegionNotificationContent(
                    shop.getShopId(), null, CommonUtilities.getLoginMemberId(prefs),
                    shopActionEntity.getActionId(), shopActionEntity.getControlId(),
                    shop.getLatitude(), shop.getLongitude());

            // アクティビティがForegroundかバックグランドかダイアログ出し分け
            boolean isForeground = CommonUtilities.isForeground(context.getApplicationContext());
            // A foreground app gets an in-app dialog and a background app a status-bar
            // notification; the history below is written in both cases.
            if (isForeground) {
                Log.d(TAG, "イベント/お知らせをダイアログで通知する: " + shopActionEntity.getActionId());
                notifier.dialog(notificationContent);
            } else {
                Log.d(TAG, "イベント/お知らせをステータス通知する: " + shopActionEntity.getActionId());
                notifier.statusBar(notificationContent);
            }

            // 通知処理完了後、BeaconNotificationHisEntityにデータを登録する
            BeaconNotificationHisEntity notificationHisEntity = new BeaconNotificationHisEntity();
            notificationHisEntity.setShopId(notificationContent.getShopId());
            notificationHisEntity.setControlId(notificationContent.getControlId());
            notificationHisEntity.setActionId(notificationContent.getActionId());
            notificationHisEntity.setMemberId(notificationContent.getMemberId());
            // Device time; canNotification compares the next entry against this value.
            notificationHisEntity.setNotificationDatetime(new Date());
            // Written before the server call, so the interval check at the next entry sees this
            // notification even if the upload fails.
            beaconNotificationHisDao.insert(notificationHisEntity);


            // 通知履歴情報と通信までの通信できなかった通知履歴情報情報をサーバーに送信する
            List<BeaconNotificationHisTransFilEntity> beaconNotificationHisTransFilEntities = beaconNotificationHisTransFilDao.findAll();

            // 送信用jsonデータの作成
            JSONArray jsonarray = new JSONArray();

            // 今回の通知データ
            jsonarray.put(createNotificationHisJsonObject(notificationContent));

            // Queued rows follow the current record, giving [current, queued1, queued2, ...]; the
            // current record is not in the queue table at this point, so it is never sent twice in
            // one request.
            for (BeaconNotificationHisTransFilEntity item : beaconNotificationHisTransFilEntities) {
                jsonarray.put(createNotificationHisJsonObject(item));
            }

            // WebAPIを叩くuriを作る
            Uri.Builder builder = new Uri.Builder();
            // Scheme and host can be overridden with system properties and otherwise fall back to
            // the defaults given here.
            builder.scheme(System.getProperty("shopapi.scheme", "https"));
            builder.authority(System.getProperty("shopapi.authority", "shop-api.example"));
            builder.path("/myPoint/coupon/updateBeaconNotifHisList");
            builder.appendQueryParameter("t", "YOUR_API_TOKEN");
            // The whole history array travels as a single query parameter named json.
            builder.appendQueryParameter("json", Uri.encode(jsonarray.toString()));
            String urlStr = Uri.decode(builder.build().toString());

            // 登録処理
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask() {
                @Override
                protected void onPostExecute(String s) {
                    // Runs on the main thread after the request. Any non-null body counts as
                    // success regardless of its content. A null body counts as failure, and only
                    // the current record is then queued, because the older rows are still in the
                    // table.
                    Log.d(TAG, "onPostExecute");
                    try {
                        // ゲット有無。
                        if (s != null) {
                            // 送信成功
                            Log.d(TAG, "通知履歴の送信成功");

                            // DBの初期化　・・・サーバー側の処理が完了した時点のベースのデータのみ　つまり、今回送信したサーバー未更新のデータを削除 (送信後に記録されたデータは残す)
                            SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
                            BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
                            for (BeaconNotificationHisTransFilEntity item : beaconNotificationHisTransFilEntities) {
                                beaconNotificationHisTransFilDao.delete(item);
                            }

                        } else {
                            // データ通知失敗
                            Log.d(TAG, "通知履歴の送信失敗");

                            // 現時点では通信ができないので撮りあえず、BeaconNotificationHisTransFilDaoに記録しておく
                            registerNotificationHisTransFil(notificationContent);
                        }

                    } catch (Exception e) {
                        // Database errors in this callback are logged and dropped here.
                        Log.w(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
            };

            // 通知履歴の通信開始
            Log.d(TAG, "通知履歴を送信する");
            // The request runs asynchronously; this method returns before onPostExecute touches
            // the queue table.
            httpAsyncTask.execute(urlStr);

        } catch (Exception e) {
            // Depending on where the failure happened, the flow ends here either before notifying
            // or after notifying but before uploading.
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }

    }

    // 前回の通知日時からcontrolValで指定された期間を超えた場合にtrue
    static boolean canNotification(BeaconNotificationHisEntity entity, int controlVal) {
        // No previous row, or a row without a time, always allows notification.
        if (entity == null) {
            return true;
        }
        if (entity.getNotificationDatetime() == null) {
            return true;
        }
        Date now = new Date();
        // The gap is truncated to whole seconds: a notification 59.9 s ago with controlVal 60
        // gives 59 and is blocked, while 60.2 s gives 60 and is allowed. A controlVal of 0 or less
        // always allows; a stored time in the future gives a negative gap and blocks.
        long diffSec = (now.getTime() - entity.getNotificationDatetime().getTime()) / 1000;
        return diffSec >= controlVal;
    }

    /**
     * Builds the JSON for the notification just shown; beaconId is always empty and numeric ids
     * are sent as strings, so controlId 2 becomes "2".
     */
    private JSONObject createNotificationHisJsonObject(RegionNotificationContent notificationContent) {

        JSONObject object = new JSONObject();
        try {
            object.put("t", "YOUR_API_TOKEN");
            object.put("beaconId", "");
            object.put("shopId", notificationContent.getShopId());
            object.put("controlId", Integer.toString(notificationContent.getControlId()));
            object.put("actionId", Integer.toString(notificationContent.getActionId()));
            object.put("memberId", Integer.toString(notificationContent.getMemberId()));
        } catch (JSONException e) {
            // Rethrown unchecked, so the outer catch in onGeofenceShopEnter ends the flow before
            // the request is sent.
            throw new RuntimeException(e);
        }
        return object;
    }

    /**
     * Same layout for a queued row; a null beaconId or shopId is sent as an empty string, so every
     * object has all six keys.
     */
    private JSONObject createNotificationHisJsonObject(BeaconNotificationHisTransFilEntity beaconNotificationHisTransFilEntity) {

        JSONObject object = new JSONObject();
        try {
            object.put("t", "YOUR_API_TOKEN");
            if (beaconNotificationHisTransFilEntity.getBeaconId() != null) {
                object.put("beaconId", beaconNotificationHisTransFilEntity.getBeaconId());
            } else {
                object.put("beaconId", "");
            }
            if (beaconNotificationHisTransFilEntity.getShopId() != null) {
                object.put("shopId", beaconNotificationHisTransFilEntity.getShopId());
            } else {
                object.put("shopId", "");
            }
            object.put("controlId", Integer.toString(beaconNotificationHisTransFilEntity.getControlId()));
            object.put("actionId", Integer.toString(beaconNotificationHisTransFilEntity.getActionId()));
            object.put("memberId", Integer.toString(beaconNotificationHisTransFilEntity.getMemberId()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return object;
    }

    /**
     * Called from onPostExecute after a failed upload; the update time is when the record was
     * queued, not when the notification was shown.
     */
    private void registerNotificationHisTransFil(RegionNotificationContent notificationContent) {
        BeaconNotificationHisTransFilEntity entity = new BeaconNotificationHisTransFilEntity();
        entity.setShopId(notificationContent.getShopId());
        entity.setControlId(notificationContent.getControlId());
        entity.setActionId(notificationContent.getActionId());
        entity.setMemberId(notificationContent.getMemberId());
        entity.setUpdateDatetime(new Date());

        // インサート処理
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao = new BeaconNotificationHisTransFilDao(db);
        beaconNotificationHisTransFilDao.insert(entity);
    }

    /*** エラー ***/
    private String getErrorString(int errorCode) {
        // Maps the three known status codes to log messages; any other code falls through to a
        // generic message.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "ジオフェンスが有効でありません。";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "ジオフェンスが100個を越えて登録されています。";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Pending Intentが5つを越えて登録されています。";
            default:
                return "ジオフェンスコードにない不明なエラーです。";
        }
    }
}
