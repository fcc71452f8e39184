/*
 * Calls the RegistMember JavaScript bridge that Splash registers on its WebView, invoking its
 * methods directly as the page would. Before each test, Splash is set up and the bridge is taken
 * from the WebView shadow under JAVASCRIPT_INTERFACE_NAME. The tests cover member registration
 * success and failure, storing a member id from the page, cookies, and opening an external
 * browser.
 */
package jp.co.evsavia.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import jp.co.pscsrv.android.baasatrakuza.client.RKZClient;
import standin.StandInServer;

/** Web ページから呼ばれる RegistMember (Splash が WebView に登録したもの) */
@RunWith(RobolectricTestRunner.class)
public class RegistMemberTest extends AppTestBase {
    private Splash splash;
    private RegistMember bridge;

    @Before
    public void openSplash() {
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        bridge = (RegistMember) shadowOf(webView(splash)).getJavascriptInterface(Splash.JAVASCRIPT_INTERFACE_NAME);
    }

    @Test
    public void insMemberRegistersOnCpAndReflectsLogin() {
        // The member id is chosen by the app, so the test reads it back from preferences. The
        // server keeps prefName as the member's prefecture.
        bridge.insMember("{\"prefName\":\"東京都\",\"push\":\"1\"}");
        idle();

        String id = CommonUtilities.getNetShopMemberId(pref);
        StandInServer.Member member = server.getMember(id);
        assertEquals("東京都", member.prefecture);
        assertTrue(pref.getBoolean("init", false));
        // Splash logs a message that ends with the new member id.
        assertTrue(ShadowLog.getLogsForTag("Splash").stream().anyMatch(log -> log.msg.endsWith(id)));
        // ログイン: Rakuza ユーザーを作り，そのトークンを CP へ
        String userAccessToken = CommonUtilities.getPreferencesUserAccessToken(pref);
        // After registration the login flow runs: the new access token is sent to
        // customAttribute90 and a device token is registered under it.
        assertEquals(userAccessToken, member.customAttribute90);
        assertNotNull(RKZClient.getInstance().getPushDeviceToken(userAccessToken));
    }

    @Test
    public void insMemberShowsRetryDialogOnCpError() {
        // With every request failing, no member id is stored and an error dialog is shown. Its
        // negative button finishes Splash.
        server.setFailing(true);
        bridge.insMember("{\"prefName\":\"大阪府\",\"push\":\"1\"}");
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信エラーが発生しました。", shadowOf(dialog).getTitle());
        assertEquals("", CommonUtilities.getNetShopMemberId(pref));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateMemberIdKeepsDecodedIdAndSendsDeviceToken() {
        server.addMember("12345", null, "");
        CommonUtilities.editPreferencesTokenId(pref, "device-token-1");
        // The stored id is the argument without its first two and last two characters, so
        // "ab12345yz" becomes "12345". The device token in preferences is then sent to that
        // member's customAttribute98.
        bridge.updateMemberId("ab12345yz");
        idle();
        assertEquals("12345", CommonUtilities.getNetShopMemberId(pref));
        assertEquals("device-token-1", server.getMember("12345").customAttribute98);

        // Neither "undefined" nor a four-character value, which would leave nothing after
        // trimming, replaces the stored id.
        bridge.updateMemberId("undefined");
        bridge.updateMemberId("ab1z");
        assertEquals("12345", CommonUtilities.getNetShopMemberId(pref));
    }

    @Test
    public void setCookieThenCreateSessionSetsWebViewCookies() {
        // setCookie keeps the values, with JSESSIONID also saved in preferences. createSession
        // then writes both cookies into CookieManager for the site checked below.
        bridge.setCookie("{\"JSESSIONID\":\"session-1\",\"AWSELBCORS\":\"elb-1\"}");
        bridge.createSession();
        assertEquals("session-1", pref.getString("JSESSIONID", null));
        String cookies = CookieManager.getInstance().getCookie("https://mypoint.example");
        assertTrue(cookies.contains("JSESSIONID=session-1"));
        assertTrue(cookies.contains("AWSELBCORS=elb-1"));
    }

    @Test
    public void callBrowserStartsViewActivity() {
        // The URL is opened through an ACTION_VIEW intent, and Splash stays open.
        bridge.callBrowser("https://example.com/page");
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/page", intent.getDataString());
        assertFalse(splash.isFinishing());
    }
}
