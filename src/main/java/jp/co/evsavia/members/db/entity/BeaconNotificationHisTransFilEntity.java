/*
 * A history row kept until it is sent, adding the update time that the DAO's delete uses to find
 * it again.
 */
package jp.co.evsavia.members.db.entity;

import java.util.Date;

/**
 * beacon通知履歴一時退避テーブル
 */
public class BeaconNotificationHisTransFilEntity extends BeaconNotificationHisBaseEntity {
    private Date updateDatetime;

    public Date getUpdateDatetime() { return updateDatetime; }
    public void setUpdateDatetime(Date updateDatetime) { this.updateDatetime = updateDatetime; }
}
