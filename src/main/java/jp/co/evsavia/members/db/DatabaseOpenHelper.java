/*
 * Creates and migrates a local SQLite database of shop, beacon, action, notification-history,
 * event and news tables through one process-wide helper. A new database runs every numbered schema
 * step in order. An existing database runs only the steps newer than its stored version. Each path
 * runs inside a single transaction. Every table name except the temporary history table carries
 * the SERVICE_CD prefix, so callers should use the public name constants rather than literal
 * strings.
 */
package jp.co.evsavia.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBをまとめて取り扱うOpenHelper
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /** DB名 */
    private static final String DB_NAME = "masterdata";

    /** DBバージョン */
    // 重要 更新するときは必ずインクリメントすること!!!!!
    private static final int DB_VERSION = 6;

    /** SERVICE_CD (t_XX_t_td_shp_shopの数字の部分) */
    private static final String SERVICE_CD = "30001";

    /**
     * With SERVICE_CD 30001, this yields "t_30001_t_td_shp_shop". The names below follow the same
     * pattern and differ only in their suffix.
     */
    public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop", SERVICE_CD);
    public static final String TABLE_NAME_BEACON = String.format("t_%s_t_td_bcn_beacon", SERVICE_CD);
    public static final String TABLE_NAME_SHOP_ACTION = String.format("t_%s_t_td_shp_shop_action", SERVICE_CD);
    public static final String TABLE_NAME_BEACON_ACTION = String.format("t_%s_t_td_bcn_beacon_action", SERVICE_CD);
    public static final String TABLE_NAME_BEACON_SHOP = String.format("t_%s_t_td_bcn_beacon_shop", SERVICE_CD);
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS = String.format("t_%s_t_tt_bcn_beacon_notification_his", SERVICE_CD);
    public static final String TABLE_NAME_EVENT = String.format("t_%s_t_td_evt_event", SERVICE_CD);
    public static final String TABLE_NAME_NEWS = String.format("t_%s_t_td_nws_news", SERVICE_CD);
    /**
     * Unlike the other tables, this name has no service-code prefix.
     */
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL = "t_beacon_notification_his_trans_fil";

    /**
     * Holds the shared helper that getInstance creates on its first call and reuses afterwards.
     */
    private static DatabaseOpenHelper instance = null;

    /**
     * インスタンスを取得します。
     *
     * @return DatabaseOpenHelper
     */
    public synchronized static DatabaseOpenHelper getInstance(Context context) {
        // The method is synchronized, so concurrent first calls still build only one helper. Later
        // calls ignore their Context argument and return the helper built with the first one.
        if (instance == null) {
            instance = new DatabaseOpenHelper(context);
        }
        return instance;
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public DatabaseOpenHelper(Context context) {
        // The cursor factory is null, so SQLite's default is used. SQLiteOpenHelper compares
        // DB_VERSION with the version stored in the file to decide between onCreate and onUpgrade.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creating tables inside one transaction means a failure in any step leaves no partial
        // schema.
        db.beginTransaction();
        try {
            // 　直で呼び出さないことを徹底すること。
            updateDbVersion1(db);
            updateDbVersion2(db);
            updateDbVersion3(db);
            updateDbVersion4(db);
            updateDbVersion5(db);
            updateDbVersion6(db);

            // 最後に呼び出すこと。
            db.setTransactionSuccessful();
        } finally {
            // If any step throws, setTransactionSuccessful is never reached, so endTransaction
            // rolls back everything done in this call.
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a move to a higher version changes the schema.
        if(oldVersion < newVersion) {
            db.beginTransaction();
            try{
                // 　直で呼び出さないことを徹底すること。
                if(oldVersion < 2) {
                    // Each later check is independent, so every step newer than oldVersion runs in
                    // order. For example, oldVersion 3 runs steps 4, 5 and 6. Step 1 never runs
                    // here, because any stored version is at least 1 and already has its tables.
                    updateDbVersion2(db);
                }
                if(oldVersion < 3) {
                    updateDbVersion3(db);
                }
                if(oldVersion < 4) {
                    updateDbVersion4(db);
                }
                if(oldVersion < 5) {
                    updateDbVersion5(db);
                }
                if(oldVersion < 6) {
                    updateDbVersion6(db);
                }

                // 最後に呼び出すこと。
                db.setTransactionSuccessful();
            } finally {
                // As in onCreate, an exception in any step rolls back all the upgrade steps
                // together.
                db.endTransaction();
            }
        }
    }

    /**
     * DBバージョン1へ更新します。
     */
    private void updateDbVersion1(SQLiteDatabase db) {
        // Each master table uses an id column that is unique and not null, plus update and delete
        // timestamps and a delete_flg column that defaults to 0.
        String sql = "";
        // 店舗マスタ
        sql = String.format("create table %s (",TABLE_NAME_SHOP)
                + "shop_id integer unique not null,"
                + "latitude text,"
                + "longitude text,"
                + "update_datetime text not null,"
                + "delete_datetime text,"
                + "delete_flg boolean not null default 0"
                + ");";
        db.execSQL(sql);

        // Beacon情報マスタ
        sql = String.format("create table %s (", TABLE_NAME_BEACON)
                + "beacon_id integer unique not null,"
                + "proximity_uuid text not null,"
                + "major_val integer not null,"
                + "minor_val integer not null,"
                + "update_datetime text not null,"
                + "delete_datetime text,"
                + "delete_flg boolean not null default 0"
                + ");";
        db.execSQL(sql);

        // 店舗アクションマスタ
        sql = String.format("create table %s (", TABLE_NAME_SHOP_ACTION)
                + "shop_action_id integer unique not null,"
                + "shop_id integer not null,"
                + "control_id integer not null,"
                + "action_id integer not null,"
                + "control_val integer default 0,"
                + "update_datetime text not null,"
                + "delete_datetime text,"
                + "delete_flg boolean not null default 0"
                + ");";
        db.execSQL(sql);

        // BEACONアクションマスタ
        sql = String.format("create table %s (", TABLE_NAME_BEACON_ACTION)
                + "beacon_action_id integer unique not null,"
                + "beacon_id integer not null,"
                + "control_id integer not null,"
                + "action_id integer not null,"
                + "control_val integer default 0,"
                + "update_datetime text not null,"
                + "delete_datetime text,"
                + "delete_flg boolean not null default 0"
                + ");";
        db.execSQL(sql);

        // BEACONと店舗マスタの紐づけマスタ
        sql = String.format("create table %s (", TABLE_NAME_BEACON_SHOP)
                + "beacon_shop_id integer unique not null,"
                + "beacon_id integer not null,"
                + "shop_id integer not null,"
                + "update_datetime text not null,"
                + "delete_datetime text,"
                + "delete_flg boolean not null default 0"
                + ");";
        db.execSQL(sql);

        // beacon通知履歴
        sql = String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS)
                + "beacon_notification_id integer unique,"
                + "beacon_id integer,"
                + "shop_id integer,"
                + "member_id integer not null,"
                + "notification_datetime text,"
                + "delete_datetime text,"
                + "delete_flg boolean not null default 0"
                + ");";
        // In the history table, beacon_id, shop_id and the history id may be null. Only member_id
        // is required.
        db.execSQL(sql);

        // beacon通知履歴一時退避テーブル
        sql = String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL)
                + "beacon_id integer,"
                + "shop_id integer,"
                + "member_id integer not null,"
                + "update_datetime text not null"
                + ");";
        // The temporary history table keeps no delete columns and no unique id, so duplicate rows
        // are allowed.
        db.execSQL(sql);
    }

    /**
     * DBバージョン2へ更新します。
     */
    private void updateDbVersion2(SQLiteDatabase db) {
        String sql = "";

        // beacon通知履歴
        sql = String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS)
            + " add control_id integer not null default 1";
        // SQLite needs a non-null default to add a NOT NULL column. Existing history rows receive
        // control_id 1 here, and action_id 0 from the next statement.
        db.execSQL(sql);
        sql = String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS);
        db.execSQL(sql);

        // beacon通知履歴一時退避テーブル
        sql = String.format("alter table %s add control_id integer not null default 1", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        // The same two columns, with the same defaults, are added to the temporary table, keeping
        // both history tables aligned.
        db.execSQL(sql);
        sql = String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL);
        db.execSQL(sql);
    }

    /**
     * DBバージョン3へ更新します。
     */
    private void updateDbVersion3(SQLiteDatabase db) {
        // イベントマスタ
        String sql = String.format("create table %s (", TABLE_NAME_EVENT)
                + "event_id integer unique,"
                + "period_start text,"
                + "period_end text"
                + ");";
        // The event and news tables hold only an id and a period. Their id columns are unique but
        // may be null.
        db.execSQL(sql);

        // ニュースマスタ
        sql = String.format("create table %s (", TABLE_NAME_NEWS)
                + "news_id integer unique,"
                + "period_start text,"
                + "period_end text"
                + ");";
        db.execSQL(sql);
    }

    /**
     * DBバージョン4へ更新します。
     */
    private void updateDbVersion4(SQLiteDatabase db) {
        // Existing event rows receive 0 for the new flag.
        String sql = String.format("alter table %s add mypage_non_disp_flg integer not null default 0", TABLE_NAME_EVENT);
        db.execSQL(sql);
    }

    /**
     * DBバージョン5へ更新します。
     */
    private void updateDbVersion5(SQLiteDatabase db) {
        // brand_ids has no default, so shops that existed before this step read null.
        String sql = String.format("alter table %s add brand_ids text", TABLE_NAME_SHOP);
        db.execSQL(sql);
    }

    /**
     * DBバージョン6へ更新します。
     */
    private void updateDbVersion6(SQLiteDatabase db) {
        // purchase_item_cd has no default, so beacon actions that existed before this step read
        // null.
        String sql = String.format("alter table %s add purchase_item_cd text", TABLE_NAME_BEACON_ACTION);
        db.execSQL(sql);
    }
}
