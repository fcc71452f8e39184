/*
 * Runs member withdrawal, app-key lookup and token updates against StandInServer. It also tests
 * the rules that decide when the device token and access token are sent, and the XML and MD5
 * helpers used for server calls. With AppTestBase's inline executor, background work runs during
 * execute and results arrive in call order on idle(). One test drops that override to show that a
 * task waiting to retry does not hold up other tasks.
 */
package jp.co.evsavia.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/** 退会・アプリキー取得と，CP への送信を支える規則 */
@RunWith(RobolectricTestRunner.class)
public class CpTasksTest extends AppTestBase {

    @Test
    public void withdrawMembershipReportsCpResult() {
        server.addMember("3001", null, "");
        List<Boolean> results = new ArrayList<>();
        // Listeners fire only on idle(), so both results are collected before the check. Member
        // 3999 is not on the server and reports false.
        new WithdrawMembershipAsyncTask().setListener(results::add).execute("3001", "1", "引っ越し");
        new WithdrawMembershipAsyncTask().setListener(results::add).execute("3999", "1", "");
        idle();
        assertEquals(List.of(true, false), results);
        // A successful withdrawal removes the member from the server.
        assertNull(server.getMember("3001"));
    }

    @Test
    public void getAppKeyByMemberIdOrMailAndPassword() {
        StandInServer.Member member = server.addMember("3002", "member@example.com", "secret");
        List<AppKey> keys = new ArrayList<>();
        List<Boolean> results = new ArrayList<>();
        GetAppKeyAsyncTask.OnResultListener listener = (success, appKey) -> {
            results.add(success);
            keys.add(appKey);
        };
        // Three lookups run: by member id, by mail and password, and by the same mail with a wrong
        // password.
        for (GetAppKeyAsyncTask task : new GetAppKeyAsyncTask[]{new GetAppKeyAsyncTask("3002"),
                new GetAppKeyAsyncTask("member@example.com", "secret"), new GetAppKeyAsyncTask("member@example.com", "wrong")}) {
            task.setOnResultListener(listener);
            task.execute();
        }
        idle();
        assertEquals(List.of(true, true, false), results);
        for (int i = 0; i < 2; i++) {
            assertEquals(member.appLoginKey1, keys.get(i).getAppLoginKey1());
            assertEquals(member.appLoginKey2, keys.get(i).getAppLoginKey2());
        }
        // A failed lookup passes null as the key.
        assertNull(keys.get(2));
    }

    @Test
    public void judgeToExecuteOrNotChecksInOrder() {
        pref.edit().putString("id", "3003").commit();
        // トークンが無ければ強制更新でも送らない
        assertFalse(new UpdateMemberDeviceToken(pref, "test", true).judgeToExecuteOrNot());
        CommonUtilities.editPreferencesTokenId(pref, "token-a");
        // 実行中のタスクがあれば送らない
        UpdateMemberDeviceToken.activeTask = new UpdateMemberDeviceTokenAsyncTask();
        assertFalse(new UpdateMemberDeviceToken(pref, "test", true).judgeToExecuteOrNot());
        UpdateMemberDeviceToken.activeTask = null;
        // 前回と変わっていれば送る
        assertTrue(new UpdateMemberDeviceToken(pref, "test", false).judgeToExecuteOrNot());
        CommonUtilities.editPreferencesLastNetShopMemberId(pref, "3003");
        CommonUtilities.editPreferencesLastTokenId(pref, "token-a");
        // Once the last sent member id and token equal the current ones, only the forced flag
        // sends.
        assertFalse(new UpdateMemberDeviceToken(pref, "test", false).judgeToExecuteOrNot());
        assertTrue(new UpdateMemberDeviceToken(pref, "test", true).judgeToExecuteOrNot());
        // ブランド変更後は再送する
        CommonUtilities.editPreferencesLastMultiBrandAppId(pref, "brand-2");
        assertTrue(new UpdateMemberDeviceToken(pref, "test", false).judgeToExecuteOrNot());
    }

    @Test
    public void userAccessTokenUpdateSkipsWhileUpdating() {
        StandInServer.Member member = server.addMember("3004", null, "");
        pref.edit().putString("id", "3004").commit();
        CommonUtilities.editPreferencesUserAccessToken(pref, "uat-1");
        CommonUtilities.editPreferencesUserAccessTokenServerReflectStatus(pref, "updating");

        UpdateMemberUserAccessToken.taskStartedTime = new Date();
        // Status "updating" with a start time of now means a send is in progress, so execute skips
        // and the server attribute stays empty.
        new UpdateMemberUserAccessToken(pref).execute();
        idle();
        assertEquals("", member.customAttribute90);

        // 開始時刻が無い (プロセス再起動後) ときはタイムアウト済みとして送る
        UpdateMemberUserAccessToken.taskStartedTime = null;
        new UpdateMemberUserAccessToken(pref).execute();
        idle();
        assertEquals("uat-1", member.customAttribute90);
        // The reflect status becomes success once the server holds the token.
        assertEquals("success", CommonUtilities.getPreferencesUserAccessTokenServerReflectStatus(pref));
        // アクセストークンはログに出さない
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("uat-1")));
    }

    @Test
    public void cpRetryWaitsDoNotStallOtherTasks() throws Exception {
        // 実際の AsyncTask の実行環境で，CP に無い会員の取得・更新を失敗させてリトライ待ち (5分) にする
        ShadowPausedAsyncTask.overrideExecutor(null);
        pref.edit().putString("id", "3998").commit();
        // Member 3998 does not exist on the server, so the calls from reflectOnLogin and from the
        // token update fail and wait to retry.
        new RakuzaHelper(app).reflectOnLogin();
        CommonUtilities.editPreferencesUserAccessToken(pref, "uat-2");
        new UpdateMemberUserAccessToken(pref).execute();

        // その間も他の AsyncTask (退会) は実行される
        server.addMember("3005", null, "");
        new WithdrawMembershipAsyncTask().execute("3005", "1", "");
        // Polls every 100 ms for at most 100 rounds, about 10 s, until the withdrawal removes
        // member 3005.
        for (int i = 0; i < 100 && server.getMember("3005") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(server.getMember("3005"));
    }

    @Test
    public void searchXmlTagAndMd5() {
        String xml = "<?xml version=\"1.0\"?><Response><GetStatus>success</GetStatus><CustomAttribute90>abc</CustomAttribute90>"
                + "<CustomAttribute90>second</CustomAttribute90><Empty></Empty></Response>";
        // Only the first matching element is returned ("abc", not "second"). An empty element, a
        // missing tag and unparsable input all give "".
        assertEquals("abc", ServerUtils.searchXmlTag(xml, "CustomAttribute90"));
        assertEquals("", ServerUtils.searchXmlTag(xml, "Empty"));
        assertEquals("", ServerUtils.searchXmlTag(xml, "Missing"));
        assertEquals("", ServerUtils.searchXmlTag("not xml <", "GetStatus"));

        // The digest is compared as 32 lower-case hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ServerUtils.md5("abc"));
        // 日本語は MS932 のバイト列で計算する
        assertEquals("5ee4ef1e57392aaa372bac105658bf61", ServerUtils.md5("東京"));
    }
}
