/*
 * Reads the action configured for a shop, excluding rows with delete_flg 1. It copies the shop,
 * control and action ids and the control value into a ShopActionEntity.
 */
package jp.co.evsavia.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.evsavia.members.db.entity.ShopActionEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION;

public class ShopActionDao extends BaseDao<ShopActionEntity> {

    public ShopActionDao(SQLiteDatabase db) {
        super(db);
    }

    public ShopActionEntity findByShopId(int shopId) {
        // The shop id is the only bound argument, filling the single placeholder.
        return findOne("select * from " + TABLE_NAME_SHOP_ACTION + " where shop_id = ? and delete_flg <> 1", shopId);
    }

    @Override
    protected ShopActionEntity toEntity(Cursor cursor) {
        ShopActionEntity entity = new ShopActionEntity();
        entity.setShopId(getInt(cursor, "shop_id"));
        entity.setControlId(getInt(cursor, "control_id"));
        entity.setActionId(getInt(cursor, "action_id"));
        entity.setControlVal(getInt(cursor, "control_val"));
        return entity;
    }
}
