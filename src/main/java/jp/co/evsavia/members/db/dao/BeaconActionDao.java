/*
 * Reads beacon action rows, mapping the beacon id, control id, action id, control value and
 * purchase item code that BeaconMonitoringService uses to choose between visit points and
 * notifications.
 */
package jp.co.evsavia.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.evsavia.members.db.entity.BeaconActionEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION;

public class BeaconActionDao extends BaseDao<BeaconActionEntity> {

    public BeaconActionDao(SQLiteDatabase db) {
        super(db);
    }

    public BeaconActionEntity findByBeaconId(int beaconId) {
        // Rows with delete_flg 1 are skipped; when several rows match, only the first one SQLite
        // returns is used, since no order is given.
        return findOne("select * from " + TABLE_NAME_BEACON_ACTION + " where beacon_id = ? and delete_flg <> 1", beaconId);
    }

    @Override
    protected BeaconActionEntity toEntity(Cursor cursor) {
        BeaconActionEntity entity = new BeaconActionEntity();
        entity.setBeaconId(getInt(cursor, "beacon_id"));
        entity.setControlId(getInt(cursor, "control_id"));
        entity.setActionId(getInt(cursor, "action_id"));
        entity.setControlVal(getInt(cursor, "control_val"));
        // Can come back null; BeaconMonitoringService treats null and "" alike.
        entity.setPurchaseItemCd(getString(cursor, "purchase_item_cd"));
        return entity;
    }
}
