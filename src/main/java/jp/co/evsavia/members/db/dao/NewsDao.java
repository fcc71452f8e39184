/*
 * Fetches a news row by news_id and maps only its period_start and period_end. No delete_flg
 * filter is applied here.
 */
package jp.co.evsavia.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.evsavia.members.db.entity.NewsEntity;

import static jp.co.evsavia.members.db.DatabaseOpenHelper.TABLE_NAME_NEWS;

public class NewsDao extends BaseDao<NewsEntity> {

    public NewsDao(SQLiteDatabase db) {
        super(db);
    }

    public NewsEntity findByNewsId(int newsId) {
        return findOne("select * from " + TABLE_NAME_NEWS + " where news_id = ?", newsId);
    }

    @Override
    protected NewsEntity toEntity(Cursor cursor) {
        NewsEntity entity = new NewsEntity();
        // As with events, the entity carries only the period and not the news id.
        entity.setPeriodStart(getDate(cursor, "period_start"));
        entity.setPeriodEnd(getDate(cursor, "period_end"));
        return entity;
    }
}
