/*
 * Reads and writes notification history rows. The lookups return the newest non-deleted row for a
 * shop or for a beacon by sorting on notification_datetime. BeaconMonitoringService uses that row
 * to space out notifications. The package-visible toValues and read helpers cover the five columns
 * shared with the temporary transfer table, so code for that table can share them.
 */
package jp.co.evsavia.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.evsavia.members.CommonUtilities;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisBaseEntity;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS;

public class BeaconNotificationHisDao extends BaseDao<BeaconNotificationHisEntity> {

    /**
     * Appended after a where clause, and findOne then adds limit 1, giving for example "where
     * beacon_id = ? and delete_flg <> 1 order by notification_datetime desc limit 1", which is the
     * newest row.
     */
    private static final String LATEST = " and delete_flg <> 1 order by notification_datetime desc";

    public BeaconNotificationHisDao(SQLiteDatabase db) {
        super(db);
    }

    /** 店舗の最新の通知履歴 */
    public BeaconNotificationHisEntity findByShopIdOfLatestUpdate(int shopId) {
        return findOne("select * from " + TABLE_NAME_BEACON_NOTIFICATION_HIS + " where shop_id = ?" + LATEST, shopId);
    }

    /** ビーコンの最新の通知履歴 */
    public BeaconNotificationHisEntity findByBeaconIdOfLatestUpdate(int beaconId) {
        return findOne("select * from " + TABLE_NAME_BEACON_NOTIFICATION_HIS + " where beacon_id = ?" + LATEST, beaconId);
    }

    public long insert(BeaconNotificationHisEntity entity) {
        ContentValues values = toValues(entity);
        // Stored as DATETIME_FORMAT text, whose fixed-width fields make the descending text sort
        // match time order; a null date is stored as NULL.
        values.put("notification_datetime", CommonUtilities.formatDatetime(entity.getNotificationDatetime()));
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return db.insert(TABLE_NAME_BEACON_NOTIFICATION_HIS, null, values);
    }

    /** 一時退避テーブルと共通の列 */
    static ContentValues toValues(BeaconNotificationHisBaseEntity entity) {
        ContentValues values = new ContentValues();
        values.put("beacon_id", entity.getBeaconId());
        values.put("shop_id", entity.getShopId());
        values.put("member_id", entity.getMemberId());
        values.put("control_id", entity.getControlId());
        values.put("action_id", entity.getActionId());
        return values;
    }

    static <E extends BeaconNotificationHisBaseEntity> E read(Cursor cursor, E entity) {
        // beacon_id and shop_id are read as nullable Integer; member_id, control_id and action_id
        // go through getInt.
        entity.setBeaconId(getInteger(cursor, "beacon_id"));
        entity.setShopId(getInteger(cursor, "shop_id"));
        entity.setMemberId(getInt(cursor, "member_id"));
        entity.setControlId(getInt(cursor, "control_id"));
        entity.setActionId(getInt(cursor, "action_id"));
        return entity;
    }

    @Override
    protected BeaconNotificationHisEntity toEntity(Cursor cursor) {
        BeaconNotificationHisEntity entity = read(cursor, new BeaconNotificationHisEntity());
        // A NULL or unparseable time becomes a null Date.
        entity.setNotificationDatetime(getDate(cursor, "notification_datetime"));
        return entity;
    }
}
