/*
 * Opens a full-screen WebView with JavaScript enabled, exposes a RegistMember instance to page
 * scripts under a fixed name, and loads either a url passed in the intent or the top page.
 * Registration success is only logged. Login completion triggers an integration update through
 * RakuzaHelper, and a finish request from RegistMember closes this activity.
 */
package jp.co.evsavia.members;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 起動画面．WebView でページを表示し，RegistMember を JavaScript から呼べるようにします．
 */
public class Splash extends Activity {

    private static final String TAG = "Splash";
    /** JavaScript から見た RegistMember の名前 */
    public static final String JAVASCRIPT_INTERFACE_NAME = "RegistMember";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links open inside this WebView instead of an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        // All listeners are attached before the object is exposed and the page loads, so scripts
        // that call into it find them in place.
        RegistMember registMember = new RegistMember(this, webView);
        registMember.setOnRegistrationListener(new OnRegistrationMemberListener() {
            @Override
            public void onRegistration(String netShopMemberId) {
                Log.d(TAG, "会員登録完了: " + netShopMemberId);
            }
        });
        registMember.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLogin() {
                // ラクザ連携更新
                new RakuzaHelper(Splash.this).reflectOnLogin();
            }
        });
        registMember.setOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                finish();
            }
        });
        // Page scripts reach this object as window.RegistMember.
        webView.addJavascriptInterface(registMember, JAVASCRIPT_INTERFACE_NAME);

        // 通知から開いた場合はそのURL，それ以外はトップページ
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : RegistMember.getTopPageUrl());
    }
}
