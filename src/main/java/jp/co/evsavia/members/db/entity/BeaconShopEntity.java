/*
 * Carries only the shop id linked to a beacon.
 */
package jp.co.evsavia.members.db.entity;

/**
 * BEACONと店舗マスタの紐づけマスタ
 */
public class BeaconShopEntity {
    private int shopId;

    public int getShopId() { return shopId; }
    public void setShopId(int shopId) { this.shopId = shopId; }
}
