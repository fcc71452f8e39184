/*
 * Holds one beacon action row: the beacon, the control and action ids, a control value and an
 * optional purchase item code.
 */
package jp.co.evsavia.members.db.entity;

/**
 * BEACONアクションマスタ
 */
public class BeaconActionEntity {
    private int beaconId;
    private int controlId;
    private int actionId;
    private int controlVal;
    /**
     * In BeaconTest, the beacon with purchase item code P001 and action 0 grants visit points,
     * while the beacon without a code and with action 10 gives a coupon notification.
     */
    private String purchaseItemCd;

    public int getBeaconId() { return beaconId; }
    public void setBeaconId(int beaconId) { this.beaconId = beaconId; }
    public int getControlId() { return controlId; }
    public void setControlId(int controlId) { this.controlId = controlId; }
    public int getActionId() { return actionId; }
    public void setActionId(int actionId) { this.actionId = actionId; }
    public int getControlVal() { return controlVal; }
    public void setControlVal(int controlVal) { this.controlVal = controlVal; }
    public String getPurchaseItemCd() { return purchaseItemCd; }
    public void setPurchaseItemCd(String purchaseItemCd) { this.purchaseItemCd = purchaseItemCd; }
}
