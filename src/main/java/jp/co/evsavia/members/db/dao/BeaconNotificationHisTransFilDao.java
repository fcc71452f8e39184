/*
 * Stores and removes rows of beacon notification history that have not yet been sent to the
 * server. The shared columns go through BeaconNotificationHisDao's toValues and read, and this
 * class adds only update_datetime. That value is written by insert and matched by delete through
 * the same CommonUtilities.formatDatetime call, so deleting with the entity that was inserted
 * finds its row again.
 */
package jp.co.evsavia.members.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.co.evsavia.members.CommonUtilities;
import jp.co.evsavia.members.db.entity.BeaconNotificationHisTransFilEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL;

/**
 * サーバーへ送信できなかった通知履歴
 */
public class BeaconNotificationHisTransFilDao extends BaseDao<BeaconNotificationHisTransFilEntity> {

    public BeaconNotificationHisTransFilDao(SQLiteDatabase db) {
        super(db);
    }

    public List<BeaconNotificationHisTransFilEntity> findAll() {
        return findList("select * from " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
    }

    public long insert(BeaconNotificationHisTransFilEntity entity) {
        ContentValues values = BeaconNotificationHisDao.toValues(entity);
        values.put("update_datetime", CommonUtilities.formatDatetime(entity.getUpdateDatetime()));
        // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be inserted.
        return db.insert(TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL, null, values);
    }

    /** 送信済みの履歴 (同じ値の行) を削除します． */
    public void delete(BeaconNotificationHisTransFilEntity entity) {
        // beacon_id and shop_id are compared with "is" because the entity holds them as nullable
        // Integer. In SQLite "shop_id = NULL" never matches while "shop_id is NULL" does, so a row
        // saved without a shop is still deleted. The other columns are primitive ints and the
        // formatted datetime, compared with "=". Every matching row is removed, so identical
        // duplicates go together.
        db.execSQL("delete from " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " where beacon_id is ? and shop_id is ?"
                        + " and member_id = ? and control_id = ? and action_id = ? and update_datetime = ?",
                new Object[]{entity.getBeaconId(), entity.getShopId(), entity.getMemberId(), entity.getControlId(),
                        entity.getActionId(), CommonUtilities.formatDatetime(entity.getUpdateDatetime())});
    }

    @Override
    protected BeaconNotificationHisTransFilEntity toEntity(Cursor cursor) {
        BeaconNotificationHisTransFilEntity entity = BeaconNotificationHisDao.read(cursor, new BeaconNotificationHisTransFilEntity());
        // read fills only the shared columns into the instance passed in, so the update time has
        // to be set here.
        entity.setUpdateDatetime(getDate(cursor, "update_datetime"));
        return entity;
    }
}
