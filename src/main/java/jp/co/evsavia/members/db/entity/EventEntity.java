/*
 * Holds an event's validity period. The event id is not stored, so whoever looked the event up
 * must keep it.
 */
package jp.co.evsavia.members.db.entity;

import java.util.Date;

/**
 * イベントマスタ
 */
public class EventEntity {
    private Date periodStart;
    private Date periodEnd;

    public Date getPeriodStart() { return periodStart; }
    public void setPeriodStart(Date periodStart) { this.periodStart = periodStart; }
    public Date getPeriodEnd() { return periodEnd; }
    public void setPeriodEnd(Date periodEnd) { this.periodEnd = periodEnd; }
}
