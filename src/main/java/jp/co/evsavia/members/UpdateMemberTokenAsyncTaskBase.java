/*
 * Runs one HTTP GET per attempt to a URL the subclass builds from the execute params. An attempt
 * succeeds only on status 200 with no error value in the body; on failure it waits five minutes
 * and tries again, up to five more times. Callers set the listener and then call
 * executeOnThreadPool. The listener hears each attempt's outcome on the background thread.
 */
package jp.co.evsavia.members;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class UpdateMemberTokenAsyncTaskBase extends AsyncTask<String, Void, Void> {
    final String TAG = "UpdateMemberTokenTask";
    protected OnUpdateMemberInfoListener listener;

    public void setListener(OnUpdateMemberInfoListener listener) {
        this.listener = listener;
    }

    protected abstract String getApiRequestUrl(String... params);

    /** リトライ待ち (最大25分) で他の AsyncTask を止めないよう，スレッドプールで実行する */
    public void executeOnThreadPool(String... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Shared by the recursive retries of one task, so the limit counts all attempts: at most six
     * requests in all.
     */
    int loopCount = 0; // リトライ回数
    @Override
    protected Void doInBackground(String... params) {
        Log.d(TAG, (loopCount + 1) + "回目");

        String url = getApiRequestUrl(params);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
        httpClient.getParams().setParameter("http.connection.timeout", 5000);
        httpClient.getParams().setParameter("http.socket.timeout", 60000);

        boolean success = false;
        try {
            // HTTP送信実行
            HttpGet get = new HttpGet(url);
            // A null URL, a connection failure or a timeout throws here and is caught below,
            // leaving success false.
            HttpResponse response = httpClient.execute(get);

            // 情報取得
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpEntity entity = response.getEntity();
            entity.writeTo(out);
            int status = response.getStatusLine().getStatusCode();
            String body = new String(out.toByteArray(), "UTF-8");

            // デバッグ
            Log.d(TAG, "status=" + status + ", response=" + body);

            // 成否成否判定
            if (status == HttpStatus.SC_OK) {
                success = isResponseBodyTrue(body);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        if (!success) {
            Log.e(TAG, "会員情報の更新に失敗しました。5分後にリトライします。");
            // Retry runs before the listener call, so the last attempt reports first, and each
            // earlier failed attempt then reports false with the same final loopCount.
            retry(params);
        }

        if (listener != null) {
            listener.onUpdateMemberInfoListener(this, success, loopCount);
        }
        return null;
    }

    /**
     * Only an explicit error value in UpdStatus or Dummy fails; any other value passes.
     */
    private boolean isResponseBodyTrue(String body) {
        String updStatus = ServerUtils.searchXmlTag(body, "UpdStatus");
        if (updStatus.equals("error")) {
            return false;
        }
        String dummy = ServerUtils.searchXmlTag(body, "Dummy");
        if (dummy.equals("error")) {
            return false;
        }
        return true;
    }

    private void retry(String... params) {
        final int retryCount = 5;
        if (loopCount < retryCount) {
            loopCount++;
            try {
                // cancel(true) interrupts this sleep; the exception is swallowed and the
                // isCancelled check below ends the retries.
                Thread.sleep(5 * 60 * 1000); //5分
            } catch (InterruptedException e) {
            }
            if (isCancelled()) {
                return;
            }
            doInBackground(params);
        }
    }

}
