/*
 * Holds one shop action: the shop, control and action ids and a control value. It mirrors
 * BeaconActionEntity without the beacon id or purchase item code.
 */
package jp.co.evsavia.members.db.entity;

/**
 * 店舗アクションマスタ
 */
public class ShopActionEntity {
    private int shopId;
    private int controlId;
    private int actionId;
    private int controlVal;

    public int getShopId() { return shopId; }
    public void setShopId(int shopId) { this.shopId = shopId; }
    public int getControlId() { return controlId; }
    public void setControlId(int controlId) { this.controlId = controlId; }
    public int getActionId() { return actionId; }
    public void setActionId(int actionId) { this.actionId = actionId; }
    public int getControlVal() { return controlVal; }
    public void setControlVal(int controlVal) { this.controlVal = controlVal; }
}
