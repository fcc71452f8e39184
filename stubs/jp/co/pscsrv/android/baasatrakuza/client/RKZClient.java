// Stand-in: Rakuza モバイルバックエンド SDK の代替 (stubs/)。実サーバーの代わりにメモリ上でユーザーと
// プッシュ用デバイストークンを管理する。RakuzaHelper が使うメンバーと，テスト・試用のための設定・参照のみ。
package jp.co.pscsrv.android.baasatrakuza.client;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.pscsrv.android.baasatrakuza.model.RKZApplicationConfig;
import jp.co.pscsrv.android.baasatrakuza.model.RKZResponseStatus;
import jp.co.pscsrv.android.baasatrakuza.model.User;

public class RKZClient {

    public interface OnInitializeListener {
        void onInitialize(boolean success, int statusCode);
    }

    public interface OnResultListener<T> {
        void onResult(T result, RKZResponseStatus status);
    }

    private static final RKZClient instance = new RKZClient();

    private boolean initialized;
    private int lastUserNo;
    /** アクセストークン → ユーザー */
    private final Map<String, User> users = new HashMap<>();
    /** アクセストークン → プッシュ用デバイストークン */
    private final Map<String, String> pushDeviceTokens = new HashMap<>();
    /** アプリケーション設定 (テスト・試用が設定する) */
    private final Map<String, String> applicationSettings = new HashMap<>();

    public static RKZClient getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context, String clientSecretKey, OnInitializeListener listener) {
        initialized = context != null && !TextUtils.isEmpty(clientSecretKey);
        listener.onInitialize(initialized, initialized ? 200 : 401);
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized void getApplicationSettingData(OnResultListener<RKZApplicationConfig> listener) {
        RKZResponseStatus status = check(null);
        listener.onResult(status.isSuccess() ? new RKZApplicationConfig(applicationSettings) : null, status);
    }

    public synchronized void registUser(User user, OnResultListener<User> listener) {
        RKZResponseStatus status = check(null);
        if (status.isSuccess()) {
            user.setUserNo(String.valueOf(++lastUserNo));
            user.setUserAccessToken(UUID.randomUUID().toString());
            users.put(user.getUserAccessToken(), user);
        }
        listener.onResult(status.isSuccess() ? user : null, status);
    }

    public synchronized void registPushDeviceToken(String userAccessToken, String deviceToken, OnResultListener<Boolean> listener) {
        RKZResponseStatus status = check(userAccessToken);
        if (status.isSuccess()) {
            pushDeviceTokens.put(userAccessToken, deviceToken);
        }
        listener.onResult(status.isSuccess(), status);
    }

    public synchronized void clearPushDeviceToken(String userAccessToken, OnResultListener<Boolean> listener) {
        RKZResponseStatus status = check(userAccessToken);
        if (status.isSuccess()) {
            pushDeviceTokens.remove(userAccessToken);
        }
        listener.onResult(status.isSuccess(), status);
    }

    /** 未初期化・未知のアクセストークンはエラー (userAccessToken が null の場合はトークンを見ない) */
    private RKZResponseStatus check(String userAccessToken) {
        if (!initialized) {
            return new RKZResponseStatus(503, "not initialized");
        }
        if (userAccessToken != null && !users.containsKey(userAccessToken)) {
            return new RKZResponseStatus(401, "unknown user access token");
        }
        return new RKZResponseStatus(200, "OK");
    }

    /** 試用・テスト用: アプリケーション設定を登録する */
    public synchronized void putApplicationSetting(String name, String value) {
        applicationSettings.put(name, value);
    }

    /** 試用・テスト用: ユーザーに紐づくプッシュ用デバイストークン (無い場合は null) */
    public synchronized String getPushDeviceToken(String userAccessToken) {
        return pushDeviceTokens.get(userAccessToken);
    }
}
