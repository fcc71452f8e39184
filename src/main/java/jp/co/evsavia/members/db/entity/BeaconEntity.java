/*
 * Carries only the beacon id of a beacon master row.
 */
package jp.co.evsavia.members.db.entity;

/**
 * Beacon情報マスタ
 */
public class BeaconEntity {
    private int beaconId;

    public int getBeaconId() { return beaconId; }
    public void setBeaconId(int beaconId) { this.beaconId = beaconId; }
}
