/*
 * Base for the table DAOs: subclasses supply SQL with ? placeholders and a toEntity that maps one
 * cursor row, and findList and findOne run the query and collect the mapped rows. Every argument
 * is bound as text. The static getters read a named column and throw IllegalArgumentException when
 * the column is missing from the result.
 */
package jp.co.evsavia.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.evsavia.members.CommonUtilities;

/**
 * Dao の共通処理．値は ? パラメータで渡します．
 */
abstract class BaseDao<T> {

    protected final SQLiteDatabase db;

    BaseDao(SQLiteDatabase db) {
        this.db = db;
    }

    /** カーソルの現在行をエンティティに変換します． */
    protected abstract T toEntity(Cursor cursor);

    /** 最初の1件 (無い場合は null) */
    protected T findOne(String sql, Object... args) {
        // " limit 1" is appended at the end, so the SQL given must not already contain a limit
        // clause; any order by in it decides which row comes first.
        List<T> list = findList(sql + " limit 1", args);
        return list.isEmpty() ? null : list.get(0);
    }

    protected List<T> findList(String sql, Object... args) {
        // String.valueOf turns each argument into text for rawQuery; a null argument becomes the
        // string "null", not SQL NULL.
        String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selectionArgs[i] = String.valueOf(args[i]);
        }
        List<T> list = new ArrayList<>();
        // try-with-resources closes the cursor even if toEntity throws.
        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            while (cursor.moveToNext()) {
                list.add(toEntity(cursor));
            }
        }
        return list;
    }

    static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // SQL NULL becomes Java null here, whereas getInt does no NULL check.
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    static Double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    static Date getDate(Cursor cursor, String column) {
        // NULL, or text that does not match DATETIME_FORMAT, becomes a null Date.
        return CommonUtilities.parseDatetime(getString(cursor, column));
    }
}
