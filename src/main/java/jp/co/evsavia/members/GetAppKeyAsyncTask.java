/*
 * Fetches a pair of app login keys from a remote API on a background thread and hands them to a
 * listener. One constructor identifies the member by net shop member id, the other by mail address
 * and password. buildUrl uses whichever was set and appends a signing hash. doInBackground returns
 * the body only for HTTP 200, and onPostExecute parses it as XML, reporting success only when a
 * key pair could be built.
 */
package jp.co.evsavia.members;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * アプリキーを取得するクラス
 */
public class GetAppKeyAsyncTask extends AsyncTask {
    /**
     * Optional; with no listener the result is dropped.
     */
    private OnResultListener mListener;

    private static final String TAG = GetAppKeyAsyncTask.class.getSimpleName();
    /**
     * Only the fields of the constructor that was used are set; the others stay null.
     */
    private String mNetShopMemberId;
    private String mMailAddress;
    private String mPassword;

    public interface OnResultListener {
        void onResult(boolean isSuccess, AppKey appKey);
    }

    public GetAppKeyAsyncTask(String netShopMemberId) {
        this.mNetShopMemberId = netShopMemberId;
    }

    public GetAppKeyAsyncTask(String mailAddress, String password) {
        this.mMailAddress = mailAddress;
        this.mPassword = password;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        Log.d(TAG, "doInBackground");
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {
                // レスポンスが取れているか確認する処理
                int status = response.getStatusLine().getStatusCode();
                // Any status other than 200 becomes null, which onPostExecute treats as failure.
                return status == HttpStatus.SC_OK ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
            }
        };
        HttpClient httpclient = new DefaultHttpClient();
        String response = null;
        try {
            response = httpclient.execute(new HttpGet(buildUrl()), responseHandler);
        } catch (ClientProtocolException e) {
            Log.w(TAG, e.toString());
            response = null;
        } catch (IOException e) {
            Log.w(TAG, e.toString());
            response = null;
        } finally {
            // Runs on every path, so each task's client is used for exactly one request.
            httpclient.getConnectionManager().shutdown();
        }

        return response;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Log.d(TAG, "onPostExecute");
        boolean isSuccess = false;
        AppKey appkey = null;

        // Failure is reported both when there was no body and when the body did not parse into a
        // key; the listener is called either way.
        if (result != null) {
            appkey = parse((String) result);
            if (appkey != null) {
                isSuccess = true;
            }
        }

        if (mListener != null) {
            mListener.onResult(isSuccess, appkey);
        }
    }

    // 会員を特定する情報と署名をUrlにアペンドする
    private String buildUrl() {
        String scheme = System.getProperty("cpapi.scheme", "https");
        String authority = System.getProperty("cpapi.authority", "api.point-service.jp");

        Uri parsedUri = Uri.parse(String.format("%s://%s", scheme, authority));
        Uri.Builder builder = parsedUri.buildUpon();
        builder.path("/cpapi/getAppKey");

        // Order matters: the signature covers only the query as built up to the hash, so a
        // parameter added after it is not signed.
        builder.appendQueryParameter("tenantCd", ServerUtils.TENANT_CD);
        builder.appendQueryParameter("shopCd", ServerUtils.SHOP_CD);
        // The member id takes priority; mail address and password are used only when it is null.
        if (mNetShopMemberId != null) {
            builder.appendQueryParameter("netShopMemberId", mNetShopMemberId);
        } else {
            builder.appendQueryParameter("mailAddress", mMailAddress);
            builder.appendQueryParameter("password", mPassword);
        }

        // MD5 of the encoded query followed by a fixed salt, appended as the last parameter.
        String signingValue = ServerUtils.md5(builder.build().getQuery() + "YOUR_SIGNING_SALT");
        builder.appendQueryParameter("signing", signingValue);

        return builder.build().toString();
    }

    // xml形式で取り込んだAppKey情報を格納
    private AppKey parse(String body) {
        boolean isSuccess = false;
        String appLoginKey1 = null;
        String appLoginKey2 = null;

        int eventType;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(body));
            eventType = parser.getEventType();

            // Walks the whole document. Any text node equal to success marks the reply successful,
            // and the text right after an AppLoginKey1 or AppLoginKey2 start tag becomes that key.
            // For an empty element such as <AppLoginKey1/>, next() lands on an END_TAG whose
            // getText() is null, so that key stays null.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.TEXT) {
                    if (parser.getText().equals("success")) {
                        isSuccess = true;
                    }
                }
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("AppLoginKey1")) {
                        parser.next();
                        appLoginKey1 = parser.getText();
                    } else if (parser.getName().equals("AppLoginKey2")) {
                        parser.next();
                        appLoginKey2 = parser.getText();
                    }
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.toString());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }

        // Without a success text the result is null even if both keys were found.
        return isSuccess ? new AppKey(appLoginKey1, appLoginKey2) : null;

    }

    /**
     * Must be set before onPostExecute runs for the result to be delivered.
     */
    public void setOnResultListener(OnResultListener listener) {
        mListener = listener;
    }
}
