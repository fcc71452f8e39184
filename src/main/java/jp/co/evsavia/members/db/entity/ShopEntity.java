/*
 * Holds a shop's id, coordinates and brand id list as ShopDao reads them. The coordinates are
 * boxed Double, and brandIds keeps the raw column string.
 */
package jp.co.evsavia.members.db.entity;

/**
 * 店舗マスタ
 */
public class ShopEntity {
    private int shopId;
    private Double latitude;
    private Double longitude;
    private String brandIds;

    public int getShopId() { return shopId; }
    public void setShopId(int shopId) { this.shopId = shopId; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public String getBrandIds() { return brandIds; }
    public void setBrandIds(String brandIds) { this.brandIds = brandIds; }
}
