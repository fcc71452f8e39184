/*
 * Checks three local rules. First, how Geofencing keeps geofences and their enter/exit states in a
 * shared-preferences file, so a new instance sees what an earlier one stored. Second, the edges of
 * the news period and event start checks in CommonUtilities. Third, the DAO rules: finders skip
 * rows with delete_flg 1, and pending history rows can be inserted, listed in insertion order and
 * deleted one by one.
 */
package jp.co.evsavia.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.location.Geofence;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.evsavia.members.db.DatabaseOpenHelper;
import jp.co.evsavia.members.db.dao.BeaconNotificationHisDao;
import jp.co.evsavia.members.db.dao.BeaconNotificationHisTransFilDao;
import jp.co.evsavia.members.db.dao.ShopDao;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisEntity;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisTransFilEntity;
import jp.co.evsavia.members.db.entity.EventEntity;
import jp.co.evsavia.members.db.entity.NewsEntity;

/** ジオフェンスの保持，期間判定，Dao の規則 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest extends AppTestBase {

    @Test
    public void geofencingKeepsGeofencesAcrossInstances() {
        // callConstructor builds instances without going through getInstance. The second instance
        // only knows geofences "1" and "2" through what the first stored in preferences.
        Geofencing first = ReflectionHelpers.callConstructor(Geofencing.class);
        first.add("1");
        // addAll takes Geofence objects and keeps them by request id, so "2" can be addressed by
        // its id below.
        first.addAll(List.of(new Geofence.Builder().setRequestId("2").setCircularRegion(35, 139, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()));

        Geofencing second = ReflectionHelpers.callConstructor(Geofencing.class);
        // Geofences that have just been added count as not entered.
        assertFalse(second.isEntering());
        // isEntering is true while any geofence is in ENTER. It becomes false once both "1" and
        // "2" are set to EXIT.
        second.setState("2", GeofenceModel.State.ENTER);
        assertTrue(second.isEntering());
        second.setState("2", GeofenceModel.State.EXIT);
        second.setState("1", GeofenceModel.State.EXIT);
        assertFalse(second.isEntering());

        second.clear();
        // clear empties the whole preferences file named by SHARED_PREFERENCES_NAME.
        assertTrue(app.getSharedPreferences(Geofencing.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void periodChecksAtTheirEdges() {
        // One-minute margins keep each check clear of the exact current instant.
        long now = System.currentTimeMillis();
        Date past = new Date(now - 60_000);
        Date future = new Date(now + 60_000);
        // The cases are: not started gives false, started and not ended gives true, ended gives
        // false, and no end at all counts as open-ended and gives true.
        assertFalse(CommonUtilities.checkNewsInPeriod(news(future, null)));
        assertTrue(CommonUtilities.checkNewsInPeriod(news(past, future)));
        assertFalse(CommonUtilities.checkNewsInPeriod(news(past, past)));
        assertTrue(CommonUtilities.checkNewsInPeriod(news(past, null)));
        EventEntity event = new EventEntity();
        event.setPeriodStart(future);
        // An event whose start is still ahead is not available.
        assertFalse(CommonUtilities.checkEventAvailable(event));
    }

    private static NewsEntity news(Date start, Date end) {
        NewsEntity news = new NewsEntity();
        news.setPeriodStart(start);
        news.setPeriodEnd(end);
        return news;
    }

    @Test
    public void daoFindersSkipDeletedRowsAndTransFilIsReadAndCleared() {
        String his = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS;
        // Four rows: three for shop 1, of which the second has action 7 and the third is deleted,
        // and a fourth, latest row for shop 2.
        insert(his, "shop_id", 1, "member_id", 5, "notification_datetime", "2026-01-01 10:00:00");
        insert(his, "shop_id", 1, "member_id", 5, "notification_datetime", "2026-01-02 10:00:00", "action_id", 7);
        insert(his, "shop_id", 1, "member_id", 5, "notification_datetime", "2026-01-03 10:00:00", "delete_flg", 1);
        insert(his, "shop_id", 2, "member_id", 5, "notification_datetime", "2026-01-04 10:00:00");
        BeaconNotificationHisDao hisDao = new BeaconNotificationHisDao(db());
        BeaconNotificationHisEntity latest = hisDao.findByShopIdOfLatestUpdate(1);
        // The second row is expected: the later third row carries delete_flg 1 and the fourth
        // belongs to shop 2.
        assertEquals(7, latest.getActionId());
        assertEquals(CommonUtilities.parseDatetime("2026-01-02 10:00:00"), latest.getNotificationDatetime());
        // A shop with no rows gives null rather than an empty entity.
        assertNull(hisDao.findByShopIdOfLatestUpdate(3));

        insert(DatabaseOpenHelper.TABLE_NAME_SHOP, "shop_id", 9, "latitude", "35.5", "longitude", "139.5",
                "update_datetime", "2026-01-01 00:00:00", "delete_flg", 1);
        // A shop row with delete_flg 1 is not found either.
        assertNull(new ShopDao(db()).findByShopId(9));

        BeaconNotificationHisTransFilDao transFilDao = new BeaconNotificationHisTransFilDao(db());
        BeaconNotificationHisTransFilEntity entity = new BeaconNotificationHisTransFilEntity();
        entity.setShopId(1);
        entity.setMemberId(5);
        entity.setControlId(2);
        entity.setUpdateDatetime(new Date());
        // The same entity is inserted twice, with beaconId set only before the second insert.
        // beaconId is an Integer, so the first row reads back null, not 0.
        transFilDao.insert(entity);
        entity.setBeaconId(3);
        transFilDao.insert(entity);
        List<BeaconNotificationHisTransFilEntity> all = transFilDao.findAll();
        assertEquals(2, all.size());
        assertNull(all.get(0).getBeaconId());
        assertEquals(Integer.valueOf(3), all.get(1).getBeaconId());
        // Each entity returned by findAll can be passed to delete; afterwards the table is empty.
        for (BeaconNotificationHisTransFilEntity sent : all) {
            transFilDao.delete(sent);
        }
        assertTrue(transFilDao.findAll().isEmpty());
    }
}
