/*
 * Fetches member info for a member id in the background, judges success from the status tags in
 * the XML reply, and extracts an access token from the CustomAttribute90 tag. On failure,
 * doInBackground sleeps five minutes and calls itself again on the same background thread, up to
 * five times. The listener receives the final success flag and the token last extracted.
 */
package jp.co.evsavia.members;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetMemberInfoAsyncTask extends AsyncTask<String, Void, Boolean> {
    String TAG = GetMemberInfoAsyncTask.class.getSimpleName();

    public interface OnResultListener {
        void onResult(boolean isSuccess, String userAccessToken);
    }

    public OnResultListener listener;

    /**
     * Shared across the nested retry calls, so the outermost doInBackground returns the result of
     * the last attempt.
     */
    boolean isSuccess = false;
    /**
     * Retries made so far; at most five follow the first request, six requests in all.
     */
    int loopCount = 0;
    String[] params;
    // サーバーから取り出したトークンがはいる
    String userAccessToken = "";

    @Override
    protected Boolean doInBackground(String... args) {
        String memberId = args[0];
        Log.d(TAG, loopCount + "回目の実行");
        // An empty id returns false with no request and no retry.
        if (TextUtils.isEmpty(memberId)) {
            return isSuccess;
        }
        // 会員情報取得用のURLを作成する
        String memberInfoUrl = ServerUtils.getMemberInfo(memberId);
        Log.i(TAG + " CPAPI-getMemberInfo", memberInfoUrl);
        // サーバーへの接続作成（送信）
        HttpClient httpclient = new DefaultHttpClient();
        // カスタマイズ
        httpclient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
        // Five seconds to connect, sixty seconds to wait for data.
        httpclient.getParams().setParameter("http.connection.timeout", 5000);
        httpclient.getParams().setParameter("http.socket.timeout", 60000);

        HttpGet get = new HttpGet(memberInfoUrl);
        try {
            // サーバーから取り出した文字列をresponseにはいる
            HttpResponse response = httpclient.execute(get);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);

            String responseBody = new String(out.toByteArray(), "UTF-8");

            // レスポンスにはアクセストークンが含まれるため本文は出力しない
            Log.d(TAG, "response received");

            //サーバーサイドで何か起こった場合
            isSuccess = isResponseBodyTrue(responseBody);

            // 汎用項目90（CustomAttribute90）のデータを取得する
            userAccessToken = ServerUtils.searchXmlTag(responseBody, "CustomAttribute90");

        } catch (Exception e) {
            // Any error while requesting or reading counts as failure and leads to a retry.
            Log.e(TAG, e.getMessage(), e);
            isSuccess = false;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        // サーバー側の通信時のエラーは何度か実行するようにする
        if (!isSuccess) {
            // Kept so retry can pass the same member id back into doInBackground.
            params = args;
            retry();
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        Log.d(TAG, "onPostExecute");

        if (listener != null) {
            listener.onResult(isSuccess, userAccessToken);
        }
    }

    /**
     * Checks five tags in turn and fails on the first whose text is error.
     */
    private boolean isResponseBodyTrue(String responseBody) {

        // InsStatusがerrorだったときには処理に失敗している
        if (ServerUtils.searchXmlTag(responseBody, "InsStatus").equals("error")) {
            Log.i(TAG, "Cross Point error.");
            return false;
        }

        if (ServerUtils.searchXmlTag(responseBody, "UpdStatus").equals("error")) {
            return false;
        }
        if (ServerUtils.searchXmlTag(responseBody, "DelStatus").equals("error")) {
            return false;
        }
        if (ServerUtils.searchXmlTag(responseBody, "Dummy").equals("error")) {
            return false;
        }
        if (ServerUtils.searchXmlTag(responseBody, "GetStatus").equals("error")) {
            return false;
        }
        return true;
    }

    /*** サーバー側のエラーにより処理に失敗していた場合は、このメソッド内で一定時間後に再度実行する ***/
    private void retry() {
        // 最大５回
        if (loopCount < 5) {
            // Example: after the first failure loopCount becomes 1; after the sixth request it is
            // 5 and no retry follows, so the worst case sleeps about 25 minutes before
            // onPostExecute.
            loopCount = loopCount + 1;
            try {
                // ５分後 5*60*1000ミリ秒後にdoInBackgroundを再度実行する
                Thread.sleep(5 * 60 * 1000);
            } catch (InterruptedException e) {
            }
            doInBackground(params);
        }
    }

    /**
     * Returns this so the listener can be set in the same expression that calls execute.
     */
    public GetMemberInfoAsyncTask setListener(OnResultListener listener) {
        this.listener = listener;
        return this;
    }
}
