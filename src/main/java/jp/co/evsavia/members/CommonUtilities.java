/*
 * Static helpers that read and write string and boolean values in a SharedPreferences passed in by
 * the caller. They also hold checks used by the beacon and notification code: the login member id,
 * foreground state, date periods and the shared datetime text format. Every write goes through
 * edit().commit() and ignores its boolean result. Getters fall back to "" or false for a missing
 * key, apart from the one documented to return null, so callers test for emptiness. The
 * multi-brand helpers open "brand_pref" themselves through MyApplication.getInstance().
 */
package jp.co.evsavia.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.evsavia.members.db.entity.EventEntity;
import jp.co.evsavia.members.db.entity.NewsEntity;

/**
 * プリファレンスの読み書きと共通の判定処理です．
 */
public final class CommonUtilities {

    private static final String TAG = "CommonUtilities";

    /** 日時の書式 (DB・プリファレンス共通) */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // プリファレンスのキー (会員IDは RegistMember が "id" に保存する)
    private static final String PROPERTY_MEMBER_ID = "id";
    private static final String PROPERTY_LAST_MEMBER_ID = "last_id";
    private static final String PROPERTY_TOKEN_ID = "token_id";
    private static final String PROPERTY_LAST_TOKEN_ID = "last_token_id";
    private static final String PROPERTY_MULTI_BRAND_APP_ID = "multi_brand_app_id";
    private static final String PROPERTY_LAST_MULTI_BRAND_APP_ID = "last_multi_brand_app_id";
    private static final String PROPERTY_USER_ACCESS_TOKEN = "user_access_token";
    private static final String PROPERTY_USER_ACCESS_TOKEN_SERVER_REFLECT_STATUS = "user_access_token_server_reflect_status";
    private static final String PROPERTY_IS_NCMB_END = "is_ncmb_end";
    private static final String PROPERTY_LAST_REFLECTED_DEVICE_TOKEN_TO_RAKUZA = "last_reflected_device_token_to_rakuza";
    private static final String PROPERTY_BEACON_FUNCTION_SETTING = "beacon_function_setting";

    /**
     * Private constructor blocks instantiation; every member is static.
     */
    private CommonUtilities() {
    }

    public static String getNetShopMemberId(SharedPreferences sp) {
        return sp.getString(PROPERTY_MEMBER_ID, "");
    }

    public static String getLastNetShopMemberId(SharedPreferences sp) {
        return sp.getString(PROPERTY_LAST_MEMBER_ID, "");
    }

    public static void editPreferencesLastNetShopMemberId(SharedPreferences sp, String value) {
        sp.edit().putString(PROPERTY_LAST_MEMBER_ID, value).commit();
    }

    public static String getPreferencesTokenId(SharedPreferences sp) {
        return sp.getString(PROPERTY_TOKEN_ID, "");
    }

    public static void editPreferencesTokenId(SharedPreferences sp, String value) {
        sp.edit().putString(PROPERTY_TOKEN_ID, value).commit();
    }

    public static String getPreferencesLastTokenId(SharedPreferences sp) {
        return sp.getString(PROPERTY_LAST_TOKEN_ID, "");
    }

    public static void editPreferencesLastTokenId(SharedPreferences sp, String value) {
        sp.edit().putString(PROPERTY_LAST_TOKEN_ID, value).commit();
    }

    public static String getPreferencesLastMultiBrandAppId(SharedPreferences sp) {
        return sp.getString(PROPERTY_LAST_MULTI_BRAND_APP_ID, "");
    }

    public static void editPreferencesLastMultiBrandAppId(SharedPreferences sp, String value) {
        sp.edit().putString(PROPERTY_LAST_MULTI_BRAND_APP_ID, value).commit();
    }

    public static String getPreferencesUserAccessToken(SharedPreferences sp) {
        return sp.getString(PROPERTY_USER_ACCESS_TOKEN, "");
    }

    /** null を渡すと削除します． */
    public static void editPreferencesUserAccessToken(SharedPreferences sp, String value) {
        sp.edit().putString(PROPERTY_USER_ACCESS_TOKEN, value).commit();
    }

    public static String getPreferencesUserAccessTokenServerReflectStatus(SharedPreferences sp) {
        return sp.getString(PROPERTY_USER_ACCESS_TOKEN_SERVER_REFLECT_STATUS, "");
    }

    public static void editPreferencesUserAccessTokenServerReflectStatus(SharedPreferences sp, String value) {
        sp.edit().putString(PROPERTY_USER_ACCESS_TOKEN_SERVER_REFLECT_STATUS, value).commit();
    }

    public static boolean getPreferencesIsNCMBEnd(SharedPreferences sp) {
        return sp.getBoolean(PROPERTY_IS_NCMB_END, false);
    }

    public static void editPreferencesIsNCMBEnd(SharedPreferences sp, boolean value) {
        sp.edit().putBoolean(PROPERTY_IS_NCMB_END, value).commit();
    }

    /** 未設定・クリア後は null */
    public static String getPreferencesLastReflectedDeviceTokenToRakuza(SharedPreferences sp) {
        // The null default lets callers tell a value that was never saved apart from a saved empty
        // string.
        return sp.getString(PROPERTY_LAST_REFLECTED_DEVICE_TOKEN_TO_RAKUZA, null);
    }

    /** null を渡すと削除します． */
    public static void editPreferencesLastReflectedDeviceTokenToRakuza(SharedPreferences sp, String value) {
        sp.edit().putString(PROPERTY_LAST_REFLECTED_DEVICE_TOKEN_TO_RAKUZA, value).commit();
    }

    /** ビーコン機能利用設定 (未設定は OFF) */
    public static boolean getBeaconFunctionSetting(SharedPreferences sp) {
        return sp.getBoolean(PROPERTY_BEACON_FUNCTION_SETTING, false);
    }

    /** ログイン会員ID (未ログインは 0) */
    public static int getLoginMemberId(SharedPreferences sp) {
        // Reads the same "id" key that LoginAsyncTask writes after a successful registration.
        String memberId = getNetShopMemberId(sp);
        // Example: "" gives 0 and "42" gives 42; a stored value that is not a decimal int makes
        // Integer.parseInt throw NumberFormatException.
        return TextUtils.isEmpty(memberId) ? 0 : Integer.parseInt(memberId);
    }

    /** アプリが表示中かどうか */
    public static boolean isForeground(Context context) {
        // The cast needs the application context; passing an Activity or Service context throws
        // ClassCastException.
        ApplicationState state = ((MyApplication) context).getApplicationState();
        // RETURNED_TO_FOREGROUND also counts as visible, so only BACKGROUND and NO_ACTIVITY give
        // false.
        return state == ApplicationState.FOREGROUND || state == ApplicationState.RETURNED_TO_FOREGROUND;
    }

    /** 現在のマルチブランドアプリID (無い場合は "") */
    private static String getMultiBrandAppId() {
        // MyApplication.getInstance() is null until Application.onCreate has run, so this must not
        // be reached before that.
        return MyApplication.getInstance().getSharedPreferences("brand_pref", Context.MODE_PRIVATE)
                .getString(PROPERTY_MULTI_BRAND_APP_ID, "");
    }

    public static String getMultiBrandFolderPath() {
        String appId = getMultiBrandAppId();
        // Example: app id "abc" gives "/abc"; an empty id gives "", which leaves paths unchanged.
        return appId.isEmpty() ? "" : "/" + appId;
    }

    public static String getMultiBrandAppIdRequestParameter() {
        String appId = getMultiBrandAppId();
        // Example: app id "abc" gives "&multiBrandAppId=abc"; because it starts with "&", it only
        // forms a valid query when appended after an existing parameter.
        return appId.isEmpty() ? "" : "&multiBrandAppId=" + appId;
    }

    /** お知らせが掲載期間内か */
    public static boolean checkNewsInPeriod(NewsEntity news) {
        return isInPeriod(news.getPeriodStart(), news.getPeriodEnd());
    }

    /** イベントが利用可能 (期間内) か */
    public static boolean checkEventAvailable(EventEntity event) {
        return isInPeriod(event.getPeriodStart(), event.getPeriodEnd());
    }

    /** 開始日時以降かつ終了日時以前か (終了日時なしは無期限) */
    private static boolean isInPeriod(Date start, Date end) {
        Date now = new Date();
        // Both bounds are inclusive, so a now equal to start or to end still counts as inside; a
        // null start means no lower bound, and a null end means no upper bound.
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    /** "yyyy-MM-dd HH:mm:ss" の文字列を日時に変換します (null・不正な値は null) */
    public static Date parseDatetime(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // A new formatter per call keeps threads from sharing one, since SimpleDateFormat is
            // not thread-safe; it uses the default time zone and is lenient, so an out-of-range
            // field such as month 13 rolls over instead of failing.
            return new SimpleDateFormat(DATETIME_FORMAT).parse(text);
        } catch (ParseException e) {
            Log.w(TAG, "日時の形式が不正です: " + text);
            return null;
        }
    }

    public static String formatDatetime(Date date) {
        // Inverse of parseDatetime: null gives null, so a DAO insert stores NULL for a missing
        // date. The fields are zero-padded and run from year down to second, so text in this
        // format sorts in time order.
        return date == null ? null : new SimpleDateFormat(DATETIME_FORMAT).format(date);
    }
}
