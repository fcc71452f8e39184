/*
 * Bridges a WebView page to native member handling: the page calls the @JavascriptInterface
 * methods, which run on a WebView background thread, to open external links, start registration,
 * store member ids and session cookies, and copy those cookies into the WebView. State is shared
 * through the private "brand_pref" preferences (keys "id", "init", "JSESSIONID", "AWSELBCORS",
 * "TENANTCODE"), with the default preferences consulted for "canReceivePush". Callbacks to the
 * host are posted through a Handler so they run on the thread that built this object. The host
 * should set its listeners before loading the page.
 */
package jp.co.evsavia.members;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistMember implements OnLoginAsyncErrorListener {
    /**
     * Serves both as the origin whose cookies createSession reads and writes and as the base of
     * getTopPageUrl.
     */
    private static final String MY_POINT_DOMAIN = "https://mypoint.example";
    private static final String BRAND_ACCESS_KEY = "YOUR_BRAND_ACCESS_KEY";

    private String TAG = RegistMember.class.getSimpleName();

    private Context context;
    private WebView webView;
    /**
     * new Handler() with no Looper argument binds to the constructing thread, so construct this
     * object on the main thread if posted callbacks must touch UI.
     */
    private Handler handler;
    /**
     * mRegistrationListener and mFinishListener are called without a null check, unlike
     * mLoginListener, so the host must set them first.
     */
    private OnRegistrationMemberListener mRegistrationListener;
    private OnLoginListener mLoginListener;
    private OnFinishListener mFinishListener;

    public RegistMember(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        handler = new Handler();
    }

    /**
     * Hands the page-supplied url to an ACTION_VIEW intent, so it opens in whichever external app
     * handles it rather than in this WebView.
     */
    @JavascriptInterface
    public void callBrowser(String url){
        Log.d(TAG + " callBrowser" , "url = " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Takes the page's registration JSON, starts a LoginAsyncTask with the decoded prefecture name
     * and the raw JSON, wires its callbacks, then checks push consent.
     */
    @JavascriptInterface
    public void insMember(String jsonData) {
        Log.d(TAG + " jsonData", jsonData);
        // These defaults survive a parse failure; getString throws on a missing key, so if
        // "prefName" parses but "push" is missing, prefName keeps its value and push stays "1".
        String prefName = "";
        String push = "1";
        try {
            JSONObject rootObject = new JSONObject(jsonData);
            prefName = rootObject.getString("prefName");
            push = rootObject.getString("push");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG + " prefName no-dec", prefName);
        Log.d(TAG + " prefName", URLDecoder.decode(prefName));
        Log.d(TAG + " push", push);

        // URLDecoder turns %XX escapes and '+' into characters, e.g. "Tokyo%20to+A" becomes "Tokyo
        // to A"; the task also gets brand_pref for its own storage.
        LoginAsyncTask loginAsyncTask = new LoginAsyncTask(context, webView, URLDecoder.decode(prefName), context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE));
        loginAsyncTask.setOnRegistrationListener(new OnRegistrationMemberListener() {
            @Override
            public void onRegistration(final String netShopMemberId) {
                // The task's callbacks may arrive off the main thread; reposting through handler
                // delivers them on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRegistrationListener.onRegistration(netShopMemberId);
                    }
                });
            }
        });
        loginAsyncTask.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLogin() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // ラクザ連携更新
                        RakuzaHelper rakuzaHelper = new RakuzaHelper(context);
                        rakuzaHelper.reflectOnLogin();
                    }
                });
            }
        });
        loginAsyncTask.setListener(this);
        loginAsyncTask.setJsonData(jsonData);
        loginAsyncTask.execute();

        // Runs as soon as execute() returns, not after the task finishes; canReceivePush lives in
        // the default preferences, a separate store from brand_pref.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean canReceivePush = pref.getBoolean("canReceivePush", false);
        if(canReceivePush){
            registGCM();
        }
    }

    /**
     * Called by LoginAsyncTask on failure; the body argument is not used, and Void requires
     * returning null.
     */
    @Override
    public Void onLoginAsyncErrorListener(String body) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("通信エラーが発生しました。");
        alertDialog.setCancelable(true);
        // The back key can still dismiss the dialog, but a touch outside it cannot.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage("お手数ですが、もう一度最初からやり直してください。");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "やり直す", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Restarts the flow by loading the top page in the same WebView.
                webView.loadUrl(getTopPageUrl());
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "アプリ終了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mFinishListener.onFinish();
            }
        });
        alertDialog.show();
        return null;
    }

    // トップページのURL
    public static String getTopPageUrl() {
        // Static so the host can load the first page before any instance exists; the brand folder
        // and app id parameter come from CommonUtilities.
        return MY_POINT_DOMAIN + "/t/" + ServerUtils.TENANT_CD + "/design"
                + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/top.html?app=1&t=" + BRAND_ACCESS_KEY
                + CommonUtilities.getMultiBrandAppIdRequestParameter();
    }

    /**
     * Only formats and logs the current device token, send time and a fixed pattern label; nothing
     * is sent.
     */
    protected void registGCM(){
        try{
            SharedPreferences pref = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);

            String deviceToken = CommonUtilities.getPreferencesTokenId(pref);
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String sendTime = sdf.format(date);
            String sendDeviceToken = "";
            // An empty stored token is logged as NO_DATA.
            if(deviceToken.equals("")){
                sendDeviceToken = "NO_DATA";
            }
            else{
                sendDeviceToken = deviceToken;
            }
            String sendPattern = "SEND_4, SP";
            String contentText = "send Time = " + sendTime + "\n";
            contentText += "device Token = " + sendDeviceToken + "\n";
            contentText += "send Pattern = " + sendPattern;
            Log.d("sendDeviceTokenStatus", contentText);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Validates the page's id, stores the decoded member id and marks "init" before sending the
     * device token and notifying the host.
     */
    @JavascriptInterface
    public void updateMemberId(String netId){
        Log.d(TAG + " updateMemberId:", netId);
        // netId フォーマットチェック
        if(isNetIdRightFormat(netId)){
            String memberId = netIdDecodeToMemberID(netId);
            // commit() writes synchronously, so "id" and "init" are on disk before
            // sendDeviceTokenToServer is called.
            SharedPreferences.Editor editor = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit();
            editor.putString("id", memberId);
            editor.putBoolean("init", true);
            editor.commit();

            // デバイストークンをサーバーに送信
            RakuzaHelper rakuzaHelper = new RakuzaHelper(context);
            rakuzaHelper.sendDeviceTokenToServer("from RegistMember.updateMemberId");

            // The login callback is optional here and, when set, is posted to the handler thread.
            if (mLoginListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoginListener.onLogin();
                    }
                });
            }
        }
    }

    /**
     * Stores the session cookies the page passes as JSON.
     */
    @JavascriptInterface
    public void setCookie(String jsonCookie) {
        // session values are not written to the log
        Log.d(TAG + " setCookie:", "received");
        try {
            // Both keys are required: if either is missing, getString throws before commit and
            // neither value is stored.
            JSONObject rootObject = new JSONObject(jsonCookie);
            String jsessionId = rootObject.getString("JSESSIONID");
            String elbCors = rootObject.getString("AWSELBCORS");

            SharedPreferences.Editor editor = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit();
            editor.putString("JSESSIONID", jsessionId);
            editor.putString("AWSELBCORS", elbCors);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the cookie names currently held for MY_POINT_DOMAIN, then writes the stored session
     * cookies back into the WebView cookie store.
     */
    @JavascriptInterface
    public void createSession(){
        // createInstance must run before CookieSyncManager.getInstance() below, which otherwise
        // throws.
        CookieSyncManager.createInstance(context);
        CookieManager cm = CookieManager.getInstance();
        String cookies = cm.getCookie(MY_POINT_DOMAIN);
        if (cookies == null) {
            Log.d(TAG + " cookie " + MY_POINT_DOMAIN, "No Cookie!!!");
        } else {
            // Cookies are returned as "a=1; b=2", so splitting on ';' and trimming yields one
            // "name=value" each.
            String[] cookiesLog = cookies.split(";");
            for (String cookie : cookiesLog) {
                cookie = cookie.trim();
                // only the cookie name is logged, the value may be a session id
                Log.d(TAG + "::createSession() cookie " + MY_POINT_DOMAIN, cookie.split("=")[0]);
            }
        }
        SharedPreferences pref = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        String cookieAWSELBCORS  = pref.getString("AWSELBCORS", "");
        String cookieJSESSIONID = pref.getString("JSESSIONID", "");
        String cookieTenantCode = pref.getString("TENANTCODE", "");
        // The tenant cookie's name is itself stored under TENANTCODE, e.g. TENANTCODE "T1" with
        // "T1" holding "abc" yields the cookie "T1=abc".
        String cookieValue = pref.getString(cookieTenantCode, "");
        // Missing preferences still produce cookies with empty values, e.g. "JSESSIONID="; each
        // write is followed by a sync.
        cm.setCookie(
                MY_POINT_DOMAIN,
                "AWSELBCORS=" + cookieAWSELBCORS
        );
        CookieSyncManager.getInstance().sync();
        cm.setCookie(
                MY_POINT_DOMAIN,
                "JSESSIONID=" + cookieJSESSIONID
        );
        CookieSyncManager.getInstance().sync();
        cm.setCookie(
                MY_POINT_DOMAIN,
                "TENANTCODE=" + cookieTenantCode
        );
        CookieSyncManager.getInstance().sync();
        cm.setCookie(
                MY_POINT_DOMAIN,
                cookieTenantCode + "=" + cookieValue
        );
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Rejects null, empty, the text "undefined" that a JavaScript undefined becomes, and anything
     * under five characters.
     */
    public boolean isNetIdRightFormat(String netId){
        if(TextUtils.isEmpty(netId) || netId.equals("undefined")){
            return false;
        }
        // Five characters guarantees netIdDecodeToMemberID returns at least one character, e.g.
        // "ab1cd" gives "1".
        if(netId.length() < 5){
            return false;
        }
        return true;
    }

    // Drops the first two and the last two characters of the net id
    public String netIdDecodeToMemberID(String netId){
        // Needs at least four characters, or substring throws StringIndexOutOfBoundsException;
        // e.g. "AB123CD" gives "123".
        return netId.substring(2, netId.length() - 2);
    }

    /**
     * Stores the decoded id without setting "init" and sends the device token only with push
     * consent; invalid input is ignored.
     */
    @JavascriptInterface
    public void getNetShopMemberId(String netShopMemberId) {
        if(! isNetIdRightFormat(netShopMemberId)){
            return;
        }
        String memberId = netIdDecodeToMemberID(netShopMemberId);
        // commit() makes the new id persistent before the token send below.
        context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit().putString("id", memberId).commit();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean canReceivePush = pref.getBoolean("canReceivePush", false);
        if(canReceivePush){
            // デバイストークンをサーバーに送信
            RakuzaHelper rakuzaHelper = new RakuzaHelper(context);
            rakuzaHelper.sendDeviceTokenToServer("from RegistMember.getNetShopMemberId");
        }
    }

    public void setOnRegistrationListener(OnRegistrationMemberListener listener) {
        mRegistrationListener = listener;
    }
    public void setOnLoginListener(OnLoginListener listener) {
        mLoginListener = listener;
    }
    public void setOnFinishListener(OnFinishListener listener) {
        mFinishListener = listener;
    }
}
