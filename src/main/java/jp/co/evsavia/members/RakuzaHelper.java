/*
 * Connects the app to the Rakuza SDK (RKZClient) and Firebase Messaging for member push
 * notifications. init runs once per process: it starts the client, asks the server for a switch
 * flag, and on Android O and later creates a push channel. On login, reflectOnLogin looks for a
 * user access token in the "brand_pref" preferences. If there is none, it fetches one from the
 * member server or registers a new Rakuza user, then sends the device token. sendDeviceToken
 * registers the Firebase token with Rakuza only when it changed and then posts it to the member
 * server. On logout, both device-token links and the stored access token are cleared.
 */
package jp.co.evsavia.members;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import jp.co.pscsrv.android.baasatrakuza.client.RKZClient;
import jp.co.pscsrv.android.baasatrakuza.model.User;

/**
 * Rakuzaヘルパー
 */
public class RakuzaHelper {

    /** TAG */
    private static final String TAG = "RakuzaHelper";

    // [Rakuza]申請時にアプリページにて確認可能なクライアントシークレットキー
    private static final String RAKUZA_CLIENT_SECRET_KEY = "YOUR_RAKUZA_CLIENT_SECRET";

    /** コンテキスト */
    private final Context context;

    /**
     * Static, so one flag is shared by every RakuzaHelper instance; once true, init on any
     * instance does nothing, and no shown code sets it back to false.
     */
    private static boolean initialized = false;

    /**
     * 初期処理
     *
     * @param context
     */
    public RakuzaHelper(Context context) {
        // Used for preferences, system services and SDK calls for the whole life of this helper.
        this.context = context;
    }

    /**
     * SDK初期化処理.
     */
    public void init() {
        // The flag is set right after initialize is called, not in its callback. A second init
        // before the callback fires is therefore skipped, and a failed initialization is not
        // retried in this process.
        Log.d(TAG, "initのinitialized：" + initialized);
        // 多重防止
        if (!initialized) {
            // 初期化処理
            RKZClient.getInstance().initialize(context, RAKUZA_CLIENT_SECRET_KEY, (success, statusCode) -> {
                // Only a successful initialization goes on to the flag check; a failure is neither
                // logged nor retried here.
                if (success) {
                    Log.d(TAG, "RKZClientクラスの初期化に成功しました。");
                    // rakuzaに向けてアプリのNCMB切替フラグを取得しに行く
                    confirmNCMBOperating();
                }
            });
            // Android Oより、アプリプッシュ通知受信用にチャンネルの作成が必須
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "rakuzaプッシュ通知受信用チャンネル作成");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Android accepts creating a channel whose id already exists, so calling this
                // again does not duplicate the channel.
                String channelId = "rakuza.mbaas.push.channel";
                String channelName = "Rakuza Push Channel";
                String channelDescription = "Rakuza mobile backend push notification channel";
                int channelNotificationImportance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, channelNotificationImportance);
                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(Color.GREEN);
                // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channel);
            }
            // 初期化完了フラグをON
            initialized = true;
        }
    }

    /**
     * Once the preference says the switch has happened, the server is not asked again. Only the
     * exact string "1" sets the preference to true, and this method never sets it back to false.
     */
    private void confirmNCMBOperating() {
        SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);

        if (!CommonUtilities.getPreferencesIsNCMBEnd(preferences)) {
            RKZClient.getInstance().getApplicationSettingData((rkzApplicationConfig, rkzResponseStatus) -> {
                if (rkzResponseStatus.isSuccess()) {
                    Log.d(TAG, "ncmb_end_flg: " + rkzApplicationConfig.getAttributesValueString("ncmb_end_flg"));
                    if (rkzApplicationConfig.getAttributesValueString("ncmb_end_flg").equals("1")) {
                        CommonUtilities.editPreferencesIsNCMBEnd(preferences, true);
                    }
                } else {
                    Log.e(TAG, "statusCode: " + rkzResponseStatus.getStatusCode());
                    Log.e(TAG, "message: " + rkzResponseStatus.getMessage());
                }
            });
        }
    }

    /**
     * 【ログイン後の処理】
     * CPユーザーアクセストークンを取得して、それを永続的に保持し、各リクエストに渡す
     * ユーザーアクセストークンは、CPサーバーとMBaaSサーバー各々から取得
     */
    public void reflectOnLogin() {
        // ----- ユーザーアクセストークンの取得 -----
        Log.d(TAG, "ユーザーアクセストークンの取得");
        SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        String userAccessToken = CommonUtilities.getPreferencesUserAccessToken(preferences);

        // isEmpty is true for both null and "", so a cleared token (set to null on logout) also
        // takes this branch.
        if (TextUtils.isEmpty(userAccessToken)) {
            // localStorageに保存されていない場合の処理(新規ログインユーザーなど)
            String userId = CommonUtilities.getNetShopMemberId(preferences);
            // 取得失敗時のリトライ待ち (最大25分) で他の AsyncTask を止めないよう，スレッドプールで実行する
            new GetMemberInfoAsyncTask().setListener((success, result) -> {
                // result is the access token kept on the member server for this member id. When it
                // is present, the token is copied locally. When it is empty, a new Rakuza user is
                // created, which produces and stores a fresh token.
                if (success) {
                    if (!TextUtils.isEmpty(result)) {
                        Log.d(TAG, "CPサーバーにユーザーアクセストークンの設定あり -> localStorageへ反映");
                        CommonUtilities.editPreferencesUserAccessToken(preferences, result);

                        // Passes isFreshPage true; the already-logged-in branch below uses the
                        // one-argument overload, which passes false.
                        sendDeviceToken(true);
                    } else {
                        Log.d(TAG, "CPサーバーにユーザーアクセストークンの設定なし -> Rakuzaへの新規ユーザー登録が必要");

                        registerRakuzaUserAndSendTokens();
                    }
                } else {
                    // Nothing is stored on failure, so the token stays empty and the next
                    // reflectOnLogin tries the server again.
                    Log.d(TAG, "CPサーバーからユーザーアクセストークン取得失敗");
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
        } else {
            // localStrageに保存済みの場合(ログイン状態の場合)
            Log.d(TAG, "ユーザーアクセストークン保存済み -> デバイストークンの送信処理のみを行う");

            sendDeviceToken();
        }
    }

    /**
     * 【ログアウト後の処理】
     * CPユーザーと紐づいていたRakuzaの「ユーザーアクセストークン」とデバイストークンの紐付けを削除する
     */
    public void reflectOnLogout() {
        // ----- RakuzaサーバーのDBからデバイストークン情報削除 ----
        SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        // The token is read before it is cleared at the end of this method, so the asynchronous
        // Rakuza call still receives the old value.
        String userAccessToken = CommonUtilities.getPreferencesUserAccessToken(preferences);
        RKZClient.getInstance().clearPushDeviceToken(userAccessToken, (response, rkzResponseStatus) -> {
            if (rkzResponseStatus.isSuccess()) {
                Log.d(TAG, "Rakuzaのデバイストークン情報をクリア");
            } else {
                Log.d(TAG, "Rakuzaのデバイストークン情報更新エラー");
                Log.e(TAG, "statusCode: " + rkzResponseStatus.getStatusCode());
                Log.e(TAG, "message: " + rkzResponseStatus.getMessage());
            }
        });
        // Cleared at once rather than in the callback, so the next sendDeviceToken re-registers
        // with Rakuza even if the Firebase token has not changed.
        CommonUtilities.editPreferencesLastReflectedDeviceTokenToRakuza(preferences, null);

        // ----- CPサーバーのデバイストークン情報削除 ----
        Log.d(TAG, "サーバーのデバイストークン情報をクリア");
        // Runs through AsyncTask.execute, on the default serial executor, unlike the thread-pool
        // lookup in reflectOnLogin.
        new ClearMemberDeviceToken(preferences).execute();

        // ユーザーアクセストークンをLocalStrageからクリア
        CommonUtilities.editPreferencesUserAccessToken(preferences, null);
    }

    /**
     * rakuzaへ新規ユーザーを登録
     */
    private void registerRakuzaUserAndSendTokens() {
        Log.d(TAG, "rakuzaへ新規ユーザーの登録");
        User user = new User();
        // Registers an empty User object. Only on success is the returned access token stored,
        // then reported to the member server, and then the device token is sent. On failure,
        // nothing is stored and only the status is logged.
        RKZClient.getInstance().registUser(user, (rkzUser, rkzResponseStatus) -> {
            if (rkzResponseStatus.isSuccess()) {
                Log.d(TAG, "userNo: " + rkzUser.getUserNo());
                SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
                CommonUtilities.editPreferencesUserAccessToken(preferences, rkzUser.getUserAccessToken());
                new UpdateMemberUserAccessToken(preferences).execute();

                // ----- プッシュ通知登録処理 -----
                sendDeviceToken(true);
            } else {
                Log.e(TAG, "statusCode: " + rkzResponseStatus.getStatusCode());
                Log.e(TAG, "message: " + rkzResponseStatus.getMessage());
            }
        });
    }

    /**
     * Same as sendDeviceToken(false).
     */
    public void sendDeviceToken() {
        sendDeviceToken(false);
    }

    /**
     * デバイストークン送信処理
     */
    public void sendDeviceToken(boolean isFreshPage) {
        Log.d(TAG, "デバイストークンの取得");
        // Getting the token is asynchronous, and all the work below runs in the completion
        // listener. If it fails, neither Rakuza nor the member server is contacted.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "トークンの取得に失敗しました。", task.getException());
                return;
            }

            // デバイストークンの取得
            String deviceToken = task.getResult();
            Log.d(TAG, "deviceToken:" + deviceToken);

            // ----- プッシュ通知登録処理(rakuza) ----
            // （rakuza用のユーザートークンが存在し、デバイストークンが前回から変更されていれば、rakuzaに登録する）
            SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
            String userAccessToken = CommonUtilities.getPreferencesUserAccessToken(preferences);
            String lastReflectedDeviceTokenToRakuza = CommonUtilities.getPreferencesLastReflectedDeviceTokenToRakuza(preferences);

            if (!TextUtils.isEmpty(userAccessToken)) {
                // Example: on the first run the last reflected token is null, equals returns
                // false, and the token is registered. A second call with the same token skips
                // Rakuza. The stored value changes only on success, so a failed registration is
                // attempted again on the next call.
                if (!deviceToken.equals(lastReflectedDeviceTokenToRakuza)) {
                    RKZClient.getInstance().registPushDeviceToken(userAccessToken, deviceToken, (response, rkzResponseStatus) -> {
                        if (rkzResponseStatus.isSuccess()) {
                            Log.d(TAG, "rakuzaデバイストークン登録完了");
                            CommonUtilities.editPreferencesLastReflectedDeviceTokenToRakuza(preferences, deviceToken);
                        } else {
                            Log.e(TAG, "statusCode: " + rkzResponseStatus.getStatusCode());
                            Log.e(TAG, "message: " + rkzResponseStatus.getMessage());
                        }
                    });
                } else {
                    Log.d(TAG, "前回から変更されていないため、rakuzaへのデバイストークン送信はスキップ");
                }

            }

            // ----- プッシュ通知受け取り設定がONの場合はデバイストークンの保存 -----
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // The user's push setting lives in the default preferences and defaults to false, but
            // the token itself is written to "brand_pref". The member-server update after this
            // runs whatever the setting is and whatever the Rakuza result was.
            if (pref.getBoolean("canReceivePush", false)) {
                // 端末に保存
                saveRegistrationId(deviceToken);
            }

            // NMBサーバーにデバイストークン更新リクエスト投げる
            sendDeviceTokenToServer("from RakuzaHelper.sendDeviceToken", isFreshPage);
        });
    }

    /**
     * Same as the two-argument form with isFreshPage false.
     */
    public void sendDeviceTokenToServer(String accessPageId) {
        sendDeviceTokenToServer(accessPageId, false);
    }

    /**
     * Hands the page id label and the isFreshPage flag to UpdateMemberDeviceToken along with the
     * "brand_pref" preferences; it returns without waiting for the request.
     */
    public void sendDeviceTokenToServer(String accessPageId, boolean isFreshPage) {
        SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        new UpdateMemberDeviceToken(preferences, accessPageId, isFreshPage).execute();
    }

    /**
     * 端末内にプッシュ通知用デバイストークン保存
     *
     * @param registerId
     */
    private void saveRegistrationId(String registerId) {
        // Writes to "brand_pref", not to the default preferences that hold the push setting.
        SharedPreferences pref = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        CommonUtilities.editPreferencesTokenId(pref, registerId);
    }

}
