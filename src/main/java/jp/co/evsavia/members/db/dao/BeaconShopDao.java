/*
 * Looks up the shop linked to a beacon, skipping rows whose delete_flg is 1. The entity it builds
 * carries only shop_id, so the other columns of the row are not read.
 */
package jp.co.evsavia.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.evsavia.members.db.entity.BeaconShopEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP;

public class BeaconShopDao extends BaseDao<BeaconShopEntity> {

    public BeaconShopDao(SQLiteDatabase db) {
        super(db);
    }

    public BeaconShopEntity findByBeaconId(int beaconId) {
        return findOne("select * from " + TABLE_NAME_BEACON_SHOP + " where beacon_id = ? and delete_flg <> 1", beaconId);
    }

    @Override
    protected BeaconShopEntity toEntity(Cursor cursor) {
        BeaconShopEntity entity = new BeaconShopEntity();
        entity.setShopId(getInt(cursor, "shop_id"));
        return entity;
    }
}
