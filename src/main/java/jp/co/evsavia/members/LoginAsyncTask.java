/*
 * Registers a new member through the parent's GET, using an app-generated id, the saved token id
 * and the prefName value, and inherits the parent's null-on-failure body. On success onPostExecute
 * stores the id in brandPref, then calls the registration listener followed by the login listener.
 * On failure only the error listener runs. The listeners are read in onPostExecute, so they need
 * to be set before the task finishes.
 */
package jp.co.evsavia.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import java.security.SecureRandom;

/**
 * 新規会員登録：AsyncTask
 * CPサーバーに新しい会員を登録し，成功したら会員IDを保存してログイン処理へ進みます．
 */
public class LoginAsyncTask extends HttpAsyncTask {
    private static final String TAG = "LoginAsyncTask";

    private final String prefName;
    private final SharedPreferences brandPref;
    private OnRegistrationMemberListener registrationListener;
    private OnLoginListener loginListener;
    private OnLoginAsyncErrorListener errorListener;
    private String jsonData;

    /** 登録する会員ID */
    private String netShopMemberId;

    /** context と webView は RegistMember の呼び出し形に合わせたもので，登録処理では使いません． */
    public LoginAsyncTask(Context context, WebView webView, String prefName, SharedPreferences brandPref) {
        this.prefName = prefName;
        this.brandPref = brandPref;
    }

    public void setOnRegistrationListener(OnRegistrationMemberListener listener) {
        registrationListener = listener;
    }

    public void setOnLoginListener(OnLoginListener listener) {
        loginListener = listener;
    }

    public void setListener(OnLoginAsyncErrorListener listener) {
        errorListener = listener;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * The params passed to execute are ignored. nextInt(Integer.MAX_VALUE - 1) returns 0 to
     * 2147483645, and adding 1 gives an id from 1 to 2147483646, so 0, the not-logged-in value,
     * never occurs.
     */
    @Override
    protected String doInBackground(String... params) {
        // アプリで採番した会員ID，保存しているデバイストークン(パスワード)，都道府県名で登録
        netShopMemberId = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1);
        // jsonData is only logged; it is not part of the request.
        Log.d(TAG, "jsonData=" + jsonData);
        // The request URL comes from ServerUtils.insMember rather than from params.
        return super.doInBackground(ServerUtils.insMember(netShopMemberId, CommonUtilities.getPreferencesTokenId(brandPref), prefName));
    }

    /**
     * Runs on the main thread, where AsyncTask makes the netShopMemberId set in doInBackground
     * visible. On success it writes the same "id" key that CommonUtilities.getLoginMemberId reads,
     * so the member counts as logged in from then on.
     */
    @Override
    protected void onPostExecute(String responseBody) {
        // The error listener may receive null, which covers both a network error and a non-200
        // status.
        if (responseBody == null || !ServerUtils.isResponseSuccess(responseBody)) {
            Log.d(TAG, "会員登録に失敗しました");
            if (errorListener != null) {
                errorListener.onLoginAsyncErrorListener(responseBody);
            }
            return;
        }
        // RegistMember.updateMemberId と同じく会員IDを保存
        brandPref.edit().putString("id", netShopMemberId).putBoolean("init", true).commit();
        Log.d(TAG, "会員登録完了");
        if (registrationListener != null) {
            registrationListener.onRegistration(netShopMemberId);
        }
        if (loginListener != null) {
            loginListener.onLogin();
        }
    }
}
