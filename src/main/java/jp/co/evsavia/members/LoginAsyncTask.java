package jp.co.evsavia.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 新規会員登録：AsyncTask
 * CPサーバーに新しい会員を登録し，成功したら会員IDを保存してログイン処理へ進みます．
 */
public class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "LoginAsyncTask";

    private final String prefName;
    private final SharedPreferences brandPref;
    private OnRegistrationMemberListener registrationListener;
    private OnLoginListener loginListener;
    private OnLoginAsyncErrorListener errorListener;
    private String jsonData;

    /** 登録する会員ID */
    private String netShopMemberId;
    /** CPサーバーのレスポンス本文 */
    private String responseBody;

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

    @Override
    protected Boolean doInBackground(Void... params) {
        // アプリで採番した会員ID，保存しているデバイストークン(パスワード)，都道府県名で登録
        netShopMemberId = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1);
        String url = ServerUtils.insMember(netShopMemberId, CommonUtilities.getPreferencesTokenId(brandPref), prefName);
        Log.d(TAG, "jsonData=" + jsonData);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
        httpClient.getParams().setParameter("http.connection.timeout", 5000);
        httpClient.getParams().setParameter("http.socket.timeout", 60000);
        try {
            HttpResponse response = httpClient.execute(new HttpGet(url));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            responseBody = new String(out.toByteArray(), "UTF-8");
            Log.d(TAG, "status=" + response.getStatusLine().getStatusCode() + ", response=" + responseBody);
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && ServerUtils.isResponseSuccess(responseBody);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!success) {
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
