/*
 * Holds one region notification's shop or beacon ids, member, action and control ids, and
 * coordinates, and derives from them the page to open and the texts to show. The control id
 * chooses news (1) or coupons (2). An action id of 0 means the list page; any other value is the
 * id of the item to show in detail. getActionUrl, getStatusMessage and getDialogMessage all start
 * from getActionType, so for any other control id they throw.
 */
package jp.co.evsavia.members;

import android.net.Uri;

public class RegionNotificationContent {

    private static final String TAG = "RegionNotificationContent";

    public enum ActionType {
        CouponDetail,
        CouponList,
        NewsDetail,
        NewsList,
    }

    /**
     * shopId, beaconId and the coordinates are boxed and may be null. The coupon URLs need shopId
     * and both coordinates to be set, because Integer.toString and Double.toString unbox them.
     */
    private Integer mShopId;
    private Integer mBeaconId;
    private int mMemberId;
    private int mActionId;
    private int mControlId;
    private Double mLatitude;
    private Double mLongitude;

    public RegionNotificationContent(Integer shopId, Integer beaconId, int memberId, int actionId, int controlId,
                                     Double latitude, Double longitude) {
        mShopId = shopId;
        mBeaconId = beaconId;
        mMemberId = memberId;
        mActionId = actionId;
        mControlId = controlId;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Examples: control 1 with action 0 gives NewsList, control 2 with action 7 gives
     * CouponDetail, and control 3 throws RuntimeException.
     */
    public ActionType getActionType() {
        switch (mControlId) {
            case 1:
                if (mActionId == 0) {
                    return ActionType.NewsList;
                } else {
                    return ActionType.NewsDetail;
                }
            case 2:
                if (mActionId == 0) {
                    return ActionType.CouponList;
                } else {
                    return ActionType.CouponDetail;
                }
            default:
                break;
        }
        throw new RuntimeException("can not determined type");
    }

    public String getActionUrl() {
        ActionType type = getActionType();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        uriBuilder.authority("members.example");

        if (type == ActionType.CouponDetail) {
            uriBuilder.path("/myPoint/couponDetail/viewCouponDetail");
            uriBuilder.appendQueryParameter("shopId", Integer.toString(mShopId));
            uriBuilder.appendQueryParameter("memberId", Integer.toString(mMemberId));
            // For coupon details the action id is sent as eventId; for news details it is sent as
            // newsId.
            uriBuilder.appendQueryParameter("eventId", Integer.toString(mActionId));
            uriBuilder.appendQueryParameter("latitude", Double.toString(mLatitude));
            uriBuilder.appendQueryParameter("longitude", Double.toString(mLongitude));
        } else if (type == ActionType.CouponList) {
            uriBuilder.path("/myPoint/couponList/viewCouponList");
            uriBuilder.appendQueryParameter("shopId", Integer.toString(mShopId));
            uriBuilder.appendQueryParameter("memberId", Integer.toString(mMemberId));
            uriBuilder.appendQueryParameter("latitude", Double.toString(mLatitude));
            uriBuilder.appendQueryParameter("longitude", Double.toString(mLongitude));
        } else if (type == ActionType.NewsDetail) {
            uriBuilder.path("/myPoint/news/viewNewsDetail");
            uriBuilder.appendQueryParameter("newsId", Integer.toString(mActionId));
            uriBuilder.appendQueryParameter("memberId", Integer.toString(mMemberId));
        } else if (type == ActionType.NewsList) {
            uriBuilder.path("/myPoint/news/viewNewsList");
            uriBuilder.appendQueryParameter("memberId", Integer.toString(mMemberId));
        } else {
            throw new RuntimeException("logic error");
        }
        // The same fixed t parameter is appended for every type.
        uriBuilder.appendQueryParameter("t", "5f1b3b6983770cac");

        // Uri.decode turns the builder's percent-encoding back into plain characters before the
        // URL is passed on as a string.
        return Uri.decode(uriBuilder.build().toString());
    }

    /**
     * The text depends only on whether the type is a coupon or a news type, not on list versus
     * detail.
     */
    public String getStatusMessage() {
        ActionType type = getActionType();
        if (type == ActionType.CouponDetail || type == ActionType.CouponList) {
            return "クーポンがあります。";
        }
        if (type == ActionType.NewsDetail || type == ActionType.NewsList) {
            return "お知らせがあります。";
        }
        return null;
    }

    /**
     * The dialog text adds a confirmation question to the status text.
     */
    public String getDialogMessage() {
        ActionType type = getActionType();
        if (type == ActionType.CouponDetail || type == ActionType.CouponList) {
            return "クーポンがあります。\nクーポンを確認しますか？";
        }
        if (type == ActionType.NewsDetail || type == ActionType.NewsList) {
            return "お知らせがあります。\nお知らせを確認しますか？";
        }
        return null;
    }

    /**
     * XORs the field hashes, counting null as 0. Example: shopId 4, beaconId and both coordinates
     * null, member 1, action 0, control 2 gives 4^1^0^2 = 7. RegionNotifier uses this value as the
     * notification id and the PendingIntent request code.
     */
    @Override
    public int hashCode() {
        int hashCode = (mShopId == null ? 0 : mShopId.hashCode());
        hashCode ^= (mBeaconId == null ? 0 : mBeaconId.hashCode());
        hashCode ^= (mLatitude == null ? 0 : mLatitude.hashCode());
        hashCode ^= (mLongitude == null ? 0 : mLongitude.hashCode());
        hashCode ^= mMemberId;
        hashCode ^= mActionId;
        hashCode ^= mControlId;
        return hashCode;
    }

    public Integer getShopId() { return mShopId; }
    public Integer getBeaconId() { return mBeaconId; }
    public int getMemberId() { return mMemberId; }
    public int getActionId() { return mActionId; }
    public int getControlId() { return mControlId; }
    public Double getLatitude() { return mLatitude; }
    public Double getLongitude() { return mLongitude; }
}
