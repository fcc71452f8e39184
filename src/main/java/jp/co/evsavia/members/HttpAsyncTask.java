/*
 * Performs one blocking GET with the Apache HTTP client on the AsyncTask worker thread, then hands
 * the body to subclasses through onPostExecute, which runs on the main thread. A fresh client is
 * built for each call, so no cookies or connections carry over between requests.
 */
package jp.co.evsavia.members;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * URL を GET し，HTTP 200 ならレスポンス本文を，それ以外は null を onPostExecute に渡します．
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "HttpAsyncTask";

    @Override
    protected String doInBackground(String... urls) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
        // Values are in milliseconds: 5 seconds to connect and 60 seconds of socket inactivity.
        httpClient.getParams().setParameter("http.connection.timeout", 5000);
        httpClient.getParams().setParameter("http.socket.timeout", 60000);
        try {
            // Only the first URL is used; any further arguments are ignored.
            HttpResponse response = httpClient.execute(new HttpGet(urls[0]));
            int status = response.getStatusLine().getStatusCode();
            Log.d(TAG, "status=" + status);
            // Any status other than 200, including other 2xx codes, yields null, the same result
            // as an exception.
            return status == HttpStatus.SC_OK ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        } finally {
            // Runs after success, failure and exception alike, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
