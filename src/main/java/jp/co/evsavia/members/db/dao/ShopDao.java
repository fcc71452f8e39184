/*
 * Loads a shop that is not flagged deleted (delete_flg 1) and maps its id, coordinates and
 * brand_ids string into a ShopEntity.
 */
package jp.co.evsavia.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.evsavia.members.db.entity.ShopEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_SHOP;

public class ShopDao extends BaseDao<ShopEntity> {

    public ShopDao(SQLiteDatabase db) {
        super(db);
    }

    public ShopEntity findByShopId(int shopId) {
        return findOne("select * from " + TABLE_NAME_SHOP + " where shop_id = ? and delete_flg <> 1", shopId);
    }

    @Override
    protected ShopEntity toEntity(Cursor cursor) {
        ShopEntity entity = new ShopEntity();
        entity.setShopId(getInt(cursor, "shop_id"));
        entity.setLatitude(getDouble(cursor, "latitude"));
        entity.setLongitude(getDouble(cursor, "longitude"));
        // brand_ids stays the raw column string; any splitting into ids is left to callers.
        entity.setBrandIds(getString(cursor, "brand_ids"));
        return entity;
    }
}
