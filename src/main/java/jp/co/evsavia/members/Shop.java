/*
 * Immutable value for one shop: an int id, a brand ids string and a location whose latitude and
 * longitude are boxed Doubles, so either can be null.
 */
package jp.co.evsavia.members;

/**
 * 店舗です．
 */
public class Shop {
    private final int shopId;
    private final String brandIds;
    private final Double latitude;
    private final Double longitude;

    public Shop(int shopId, String brandIds, Double latitude, Double longitude) {
        this.shopId = shopId;
        this.brandIds = brandIds;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getShopId() { return shopId; }
    public String getBrandIds() { return brandIds; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
}
