/*
 * Adds the notification time to the shared history fields. The unsent-history entity adds an
 * update time instead.
 */
package jp.co.evsavia.members.db.entity;

import java.util.Date;

/**
 * beacon通知履歴
 */
public class BeaconNotificationHisEntity extends BeaconNotificationHisBaseEntity {
    private Date notificationDatetime;

    public Date getNotificationDatetime() { return notificationDatetime; }
    public void setNotificationDatetime(Date notificationDatetime) { this.notificationDatetime = notificationDatetime; }
}
