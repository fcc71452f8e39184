/*
 * Finds a registered, non-deleted beacon by its advertised UUID, major and minor, and maps only
 * its beacon id.
 */
package jp.co.evsavia.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.evsavia.members.db.entity.BeaconEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_BEACON;

public class BeaconDao extends BaseDao<BeaconEntity> {

    public BeaconDao(SQLiteDatabase db) {
        super(db);
    }

    /** UUID (大文字小文字は区別しない), Major, Minor で登録済みのビーコンを探します． */
    public BeaconEntity findByUuidAndMajorAndMinor(String proximityUUID, int major, int minor) {
        // Major and minor are bound as text, and findOne's limit 1 returns a single match even if
        // several rows agree.
        return findOne("select * from " + TABLE_NAME_BEACON
                + " where proximity_uuid = ? collate nocase and major_val = ? and minor_val = ? and delete_flg <> 1",
                proximityUUID, major, minor);
    }

    @Override
    protected BeaconEntity toEntity(Cursor cursor) {
        BeaconEntity entity = new BeaconEntity();
        entity.setBeaconId(getInt(cursor, "beacon_id"));
        // Only beacon_id is read; the other columns selected by * are ignored.
        return entity;
    }
}
