/*
 * Drives GeofenceTransitionsIntentService with transition and error intents under Robolectric and
 * checks what follows: dialogs, status-bar notifications, history rows, rows received by the test
 * server, and starts and stops of BeaconMonitoringService. Setup stores member 555 and two shops
 * at the same point, each with one action. Shop 1's action is event 10, which has started. Shop
 * 2's action is news 20, whose period has ended. Setup also registers geofences "1" and "2" and
 * enables beacon detection. transition builds each intent, and handle runs the service on it
 * synchronously.
 */
package jp.co.evsavia.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.evsavia.members.db.DatabaseOpenHelper;

/** ジオフェンスの侵入・脱出 (Play services が送る Intent) と通知画面 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends AppTestBase {
    private static final String HIS = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS;
    private static final String TRANS_FIL = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL;

    @Before
    public void setUpShopsAndGeofences() {
        pref.edit().putString("id", "555").commit();
        // 店舗1: クーポン(イベント10, 期間内), 店舗2: お知らせ20 (期間外)
        for (int shop = 1; shop <= 2; shop++) {
            insert(DatabaseOpenHelper.TABLE_NAME_SHOP, "shop_id", shop, "latitude", "35.5", "longitude", "139.25", "update_datetime", "2026-01-01 00:00:00");
            // control_id selects the kind of action: shop 1 gets 2 and its enter dialog speaks of
            // a coupon, while shop 2 gets 1 and its action_id 20 is the news row below. action_id
            // is shop times ten, so it matches event 10 and news 20.
            insert(DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION, "shop_action_id", shop, "shop_id", shop, "control_id", shop == 1 ? 2 : 1,
                    "action_id", shop * 10, "control_val", 3600, "update_datetime", "2026-01-01 00:00:00");
        }
        // The event has only a start in the past, so it counts as available. The news period below
        // ended in the past, so shop 2 never yields a notification.
        insert(DatabaseOpenHelper.TABLE_NAME_EVENT, "event_id", 10, "period_start", "2020-01-01 00:00:00");
        insert(DatabaseOpenHelper.TABLE_NAME_NEWS, "news_id", 20, "period_start", "2020-01-01 00:00:00", "period_end", "2021-01-01 00:00:00");
        // Geofencing is shared through getInstance and, as LocalDataTest shows, its geofences and
        // states outlive an instance. Clearing first keeps states from an earlier test out of this
        // one.
        Geofencing.getInstance().clear();
        Geofencing.getInstance().add("1");
        Geofencing.getInstance().add("2");
        // ビーコン検知を開始できる端末
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Together with the LE feature set just above and the enabled adapter below, this is the
        // device state under which the enter test expects BeaconMonitoringService to start.
        settings.edit().putBoolean("beacon_function_setting", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void handle(Intent intent) {
        // handleIntent runs the service's intent handling on the test thread. idle follows so that
        // work the service posts has run before the assertions.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
        idle();
    }

    private static Intent transition(int transition, String requestId) {
        // The geofence is written to a Parcel and its marshalled bytes are carried in the
        // geofence_list extra as an ArrayList<byte[]>. The same transition type goes both into the
        // geofence and into the transition extra.
        Parcel parcel = Parcel.obtain();
        ((android.os.Parcelable) new Geofence.Builder().setRequestId(requestId).setCircularRegion(35.5, 139.25, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()).writeToParcel(parcel, 0);
        // The bytes are copied into an ArrayList so that putExtra takes the list as a
        // Serializable. The parcel is recycled only after marshall has returned the bytes.
        ArrayList<byte[]> geofences = new ArrayList<>(List.of(parcel.marshall()));
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    /**
     * The coupon detail URL expected for shop 1: shop 1, member 555, event 10 and the shop's
     * latitude and longitude from setup. The t parameter is compared as a fixed value.
     */
    private static final String COUPON_URL = "https://members.example/myPoint/couponDetail/viewCouponDetail"
            + "?shopId=1&memberId=555&eventId=10&latitude=35.5&longitude=139.25&t=5f1b3b6983770cac";

    @Test
    public void enterInForegroundShowsDialogSendsHistoryAndStartsBeacons() {
        // Splash is started before the transition, and with it in front the service opens
        // RegionNotificationDialogActivity rather than posting a notification.
        Robolectric.buildActivity(Splash.class).setup();
        // A row for shop 2 that has not yet been sent. The assertions below expect it to be sent
        // together with shop 1's new history and then removed from the table.
        insert(TRANS_FIL, "shop_id", 2, "member_id", 555, "update_datetime", "2026-01-01 00:00:00");

        handle(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(RegionNotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("クーポンがあります。\nクーポンを確認しますか？", dialog.getStringExtra("message"));
        assertEquals(COUPON_URL, dialog.getStringExtra("url"));
        assertEquals(1, count(HIS, "shop_id = 1 and member_id = 555"));
        List<String> sent = server.getNotificationHistories();
        // The two most recent rows the server received are shop 1's new history followed by the
        // pending shop 2 row.
        assertTrue(sent.get(sent.size() - 2).contains("\"shopId\":1"));
        assertTrue(sent.get(sent.size() - 1).contains("\"shopId\":2"));
        // Sent rows are deleted, so the pending table ends empty.
        assertEquals(0, count(TRANS_FIL, null));
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The entered geofence is recorded in Geofencing, so isEntering turns true.
        assertTrue(Geofencing.getInstance().isEntering());
    }

    @Test
    public void enterInBackgroundNotifiesStatusBarAndKeepsUnsentHistory() {
        // Every request now fails with 503, so the new history cannot be sent.
        server.setFailing(true);
        // No activity has been started in this test, and the service posts a status-bar
        // notification instead of opening a dialog.
        handle(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));

        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        // Android 8.0 以降はチャンネルが登録されていないと表示されない
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notifications.get(0).getChannelId()));
        // The saved intent is the one the notification's PendingIntent opens on tap.
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
        // The unsent shop 1 row stays in the pending table, where a later transition sends it, as
        // the foreground test shows with its shop 2 row.
        assertEquals(1, count(TRANS_FIL, "shop_id = 1"));

        // 通知のタップで Splash が URL を開く
        Splash splash = Robolectric.buildActivity(Splash.class, tap).setup().get();
        // Splash reads the URL from the tapped intent and loads it into its WebView.
        assertEquals(COUPON_URL, shadowOf(webView(splash)).getLastLoadedUrl());
    }

    @Test
    public void enterShowsNothingWithinIntervalOrOutOfPeriod() {
        // A shop 1 history dated now puts the next enter inside the shop's interval, so shop 1 is
        // skipped. Shop 2 is skipped because news 20 is out of its period. The checks below
        // confirm there is no notification, no new history row and no new request.
        insert(HIS, "shop_id", 1, "member_id", 555, "notification_datetime", CommonUtilities.formatDatetime(new java.util.Date()));
        int sent = server.getNotificationHistories().size();
        handle(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        handle(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "2"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(1, count(HIS, null));
        assertEquals(sent, server.getNotificationHistories().size());
    }

    @Test
    public void exitAndErrorInBackgroundStopMonitoring() {
        // Geofence 2 is marked as entered, so exiting geofence 1 still leaves one geofence entered
        // and beacon monitoring is not stopped.
        Geofencing.getInstance().setState("2", GeofenceModel.State.ENTER);
        handle(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "1"));
        assertNull(shadowOf(app).getNextStoppedService());

        // Exiting geofence 2 leaves no geofence entered, and the service stops
        // BeaconMonitoringService.
        handle(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "2"));
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // An intent carrying only gms_error_code, with no transition or geofence list, also stops
        // monitoring.
        handle(new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dialogActivitiesShowMessageAndYesOpensSplash() {
        RegionNotificationDialogActivity region = Robolectric.buildActivity(RegionNotificationDialogActivity.class,
                new Intent().putExtra("message", "お知らせがあります。").putExtra("url", COUPON_URL)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせがあります。", shadowOf(dialog).getMessage());
        // The positive button starts Splash with the same url extra and finishes the dialog
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent splash = shadowOf(region).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals(COUPON_URL, splash.getStringExtra("url"));
        assertTrue(region.isFinishing());

        AddVisitPointDialogActivity visit = Robolectric.buildActivity(AddVisitPointDialogActivity.class,
                new Intent().putExtra("message", "来店ポイントを付与しました。")).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("来店ポイントを付与しました。", shadowOf(dialog).getMessage());
        // For the visit-point dialog, the positive button only finishes the activity; no start is
        // checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(visit.isFinishing());
    }

    @Test
    public void actionUrlPerActionType() {
        // All four URLs share this t suffix and differ only in path and parameters.
        String t = "&t=5f1b3b6983770cac";
        // With control 2 and action 0 the URL is the coupon list with shop and position. With
        // control 1 and action 20 it is the news detail. With control 1 and action 0 it is the
        // news list. Control 2 with action 10 gives the CouponDetail type.
        assertEquals("https://members.example/myPoint/couponList/viewCouponList?shopId=1&memberId=5&latitude=35.5&longitude=139.25" + t,
                new RegionNotificationContent(1, null, 5, 0, 2, 35.5, 139.25).getActionUrl());
        assertEquals("https://members.example/myPoint/news/viewNewsDetail?newsId=20&memberId=5" + t,
                new RegionNotificationContent(null, 3, 5, 20, 1, null, null).getActionUrl());
        assertEquals("https://members.example/myPoint/news/viewNewsList?memberId=5" + t,
                new RegionNotificationContent(null, 3, 5, 0, 1, null, null).getActionUrl());
        assertEquals(RegionNotificationContent.ActionType.CouponDetail, new RegionNotificationContent(1, null, 5, 10, 2, 35.5, 139.25).getActionType());
    }
}
