/*
 * Starts the application and the Splash activity under Robolectric. It checks that start-up
 * initialized the client and created the push notification channel, and that Splash loads the top
 * page in a JavaScript-enabled WebView with a RegistMember bridge. It also checks that the app
 * state becomes RETURNED_TO_FOREGROUND, and prints the URL, bridge class, state and server
 * address.
 */
package jp.co.evsavia.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.pscsrv.android.baasatrakuza.client.RKZClient;

/** アプリの起動 (README の起動コマンドでもある: 表示内容を出力する) */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void appStartsAndSplashShowsTopPage() {
        // app is set by AppTestBase.setUpApp, so this checks that the singleton getter returns the
        // object Robolectric created.
        assertSame(app, MyApplication.getInstance());
        assertTrue(RKZClient.getInstance().isInitialized());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("rakuza.mbaas.push.channel"));

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        WebView webView = webView(splash);
        String url = shadowOf(webView).getLastLoadedUrl();
        Object bridge = shadowOf(webView).getJavascriptInterface(Splash.JAVASCRIPT_INTERFACE_NAME);
        System.out.println("Splash: URL=" + url + " / JavaScript interface " + Splash.JAVASCRIPT_INTERFACE_NAME + "="
                + bridge.getClass().getSimpleName() + " / state=" + app.getApplicationState() + " / stand-in server " + server.getAddress());

        assertEquals(RegistMember.getTopPageUrl(), url);
        // Matching getTopPageUrl alone would pass for any URL it returns, so this prefix check
        // pins the page and leaves what follows t= unchecked.
        assertTrue(url.startsWith("https://mypoint.example/t/30001/design/ap/template/top.html?app=1&t="));
        assertTrue(bridge instanceof RegistMember);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // setup() takes Splash through create, start and resume. After that the monitor, which
        // setUpApp reset to NO_ACTIVITY, must report a return to the foreground.
        assertEquals(ApplicationState.RETURNED_TO_FOREGROUND, app.getApplicationState());
    }
}
