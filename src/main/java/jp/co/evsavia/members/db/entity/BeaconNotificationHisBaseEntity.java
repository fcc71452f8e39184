/*
 * Fields shared by the notification history table and its unsent copy, so one mapping routine in
 * BeaconNotificationHisDao serves both entities.
 */
package jp.co.evsavia.members.db.entity;

/**
 * beacon通知履歴と一時退避テーブルに共通の項目
 */
public abstract class BeaconNotificationHisBaseEntity {
    /**
     * beaconId and shopId are boxed Integer and may be null, unlike the int ids below.
     * BeaconNotificationHisTransFilDao.delete matches these two columns with "is" for that reason.
     */
    private Integer beaconId;
    private Integer shopId;
    private int memberId;
    private int controlId;
    private int actionId;

    public Integer getBeaconId() { return beaconId; }
    public void setBeaconId(Integer beaconId) { this.beaconId = beaconId; }
    public Integer getShopId() { return shopId; }
    public void setShopId(Integer shopId) { this.shopId = shopId; }
    public int getMemberId() { return memberId; }
    public void setMemberId(int memberId) { this.memberId = memberId; }
    public int getControlId() { return controlId; }
    public void setControlId(int controlId) { this.controlId = controlId; }
    public int getActionId() { return actionId; }
    public void setActionId(int actionId) { this.actionId = actionId; }
}
