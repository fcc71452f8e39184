/*
 * Fetches an event by event_id and maps only its period_start and period_end into an EventEntity.
 * Unlike the shop lookups it applies no delete_flg filter.
 */
package jp.co.evsavia.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.evsavia.members.db.entity.EventEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_EVENT;

public class EventDao extends BaseDao<EventEntity> {

    public EventDao(SQLiteDatabase db) {
        super(db);
    }

    public EventEntity findByEventId(int eventId) {
        return findOne("select * from " + TABLE_NAME_EVENT + " where event_id = ?", eventId);
    }

    @Override
    protected EventEntity toEntity(Cursor cursor) {
        EventEntity entity = new EventEntity();
        // The id is not copied into the entity, so callers keep the id they queried with.
        entity.setPeriodStart(getDate(cursor, "period_start"));
        entity.setPeriodEnd(getDate(cursor, "period_end"));
        return entity;
    }
}
