/*
 * Checks how RakuzaHelper carries login, logout and device-token changes to RKZClient, to
 * preferences and to the member record on the test server. Before each test, the FirebaseMessaging
 * device token is read and a new RKZClient user is registered to obtain an access token. Each test
 * then seeds the member and preferences, calls one helper method and runs idle. It then compares
 * the tokens in RKZClient, in preferences and in the member's customAttribute90 and
 * customAttribute98.
 */
package jp.co.evsavia.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.FirebaseMessaging;

import jp.co.pscsrv.android.baasatrakuza.client.RKZClient;
import jp.co.pscsrv.android.baasatrakuza.model.User;
import standin.StandInServer;

/** ログイン・ログアウト・デバイストークンの Rakuza と CP への反映 */
@RunWith(RobolectricTestRunner.class)
public class RakuzaHelperTest extends AppTestBase {
    private String deviceToken;
    private String userAccessToken;

    @Before
    public void registerRakuzaUser() {
        deviceToken = FirebaseMessaging.getInstance().getToken().getResult();
        User user = new User();
        // The access token is read back from the same User object that was passed in.
        RKZClient.getInstance().registUser(user, (result, status) -> { });
        userAccessToken = user.getUserAccessToken();
    }

    @Test
    public void reflectOnLoginKeepsTokenFromCpAndSendsDeviceToken() {
        // customAttribute90 on the server holds the access token. Login is expected to adopt it
        // into preferences and register the device token under it.
        server.addMember("2001", null, "").customAttribute90 = userAccessToken;
        pref.edit().putString("id", "2001").commit();

        new RakuzaHelper(app).reflectOnLogin();
        idle();
        assertEquals(userAccessToken, CommonUtilities.getPreferencesUserAccessToken(pref));
        assertEquals(deviceToken, RKZClient.getInstance().getPushDeviceToken(userAccessToken));
    }

    @Test
    public void sendDeviceTokenRegistersOnRakuzaKeepsLocallyAndSendsToCp() {
        StandInServer.Member member = server.addMember("2002", null, "");
        pref.edit().putString("id", "2002").commit();
        CommonUtilities.editPreferencesUserAccessToken(pref, userAccessToken);
        settings.edit().putBoolean("canReceivePush", true).commit();

        // With push allowed in settings, the device token ends up in RKZClient, in the preferences
        // token id and in the member's customAttribute98.
        new RakuzaHelper(app).sendDeviceToken();
        idle();
        assertEquals(deviceToken, RKZClient.getInstance().getPushDeviceToken(userAccessToken));
        assertEquals(deviceToken, CommonUtilities.getPreferencesTokenId(pref));
        assertEquals(deviceToken, member.customAttribute98);

        // 前回から変更が無ければ Rakuza へは送らない
        RKZClient.getInstance().clearPushDeviceToken(userAccessToken, (result, status) -> { });
        new RakuzaHelper(app).sendDeviceToken();
        idle();
        assertNull(RKZClient.getInstance().getPushDeviceToken(userAccessToken));
    }

    @Test
    public void reflectOnLogoutClearsTokensEverywhere() {
        StandInServer.Member member = server.addMember("2003", null, "");
        member.customAttribute98 = deviceToken;
        pref.edit().putString("id", "2003").commit();
        CommonUtilities.editPreferencesUserAccessToken(pref, userAccessToken);
        CommonUtilities.editPreferencesLastTokenId(pref, deviceToken);
        // Preferences start with the access token, the last token id and the last token reflected
        // to RKZClient, and the device token is registered in RKZClient.
        CommonUtilities.editPreferencesLastReflectedDeviceTokenToRakuza(pref, deviceToken);
        RKZClient.getInstance().registPushDeviceToken(userAccessToken, deviceToken, (result, status) -> { });

        new RakuzaHelper(app).reflectOnLogout();
        idle();
        assertNull(RKZClient.getInstance().getPushDeviceToken(userAccessToken));
        assertEquals("", member.customAttribute98);
        assertEquals("", CommonUtilities.getPreferencesUserAccessToken(pref));
        assertEquals("", CommonUtilities.getPreferencesLastTokenId(pref));
        // The last-reflected value is removed (null), while the access token and last token id
        // become empty strings.
        assertNull(CommonUtilities.getPreferencesLastReflectedDeviceTokenToRakuza(pref));
    }
}
