/*
 * Sends a membership withdrawal request as an HTTP GET in the background and hands a success flag
 * to a listener on the UI thread. doInBackground builds the URL from member ID, reason code and
 * comment, reads the whole body as UTF-8, and judges it by its XML status tags. onPostExecute
 * passes the result on if a listener is set. setListener returns the task so it can be chained
 * before execute.
 */
package jp.co.evsavia.members;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 会員退会処理：AsyncTask
 */
public class WithdrawMembershipAsyncTask extends AsyncTask<String, Void, Boolean> {
	String TAG = "WithdrawMembershipAsyncTask";

	public interface OnResultListener {
		void onResult(boolean isSuccess);
	}

	public OnResultListener listener;

	public WithdrawMembershipAsyncTask setListener(OnResultListener listener) {
		this.listener = listener;
		return this;
	}

	boolean isSuccess = false;

	@Override
	protected Boolean doInBackground(String... params) {
		// パラメータの取得
		String memberId = params[0];
		// Params are member ID, leave reason code as a decimal string, and comment. A
		// non-numeric reason code throws NumberFormatException here, outside the try.
		int leaveReasonCode = Integer.valueOf(params[1]);
		String comment = params[2];

		// CPアクセス
		String url = ServerUtils.withdrawMembership(memberId, leaveReasonCode, comment);
		Log.i(TAG + " CPAPI-delMember", url);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
		// Five seconds to connect, sixty to wait for data.
		httpClient.getParams().setParameter("http.connection.timeout", 5000);
		httpClient.getParams().setParameter("http.socket.timeout", 60000);

		// 送信するデータを準備してhttpclientにセットする
		HttpGet get = new HttpGet(url);

		// HttpClientを使ってHTTP送信
		String response = "";
		try {
			// HTTP送信実行
			HttpResponse httpresponse = httpClient.execute(get);
			// ResponseBodyを取得(必要な場合)
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			HttpEntity entity = httpresponse.getEntity();
			entity.writeTo(os);
			response = new String(os.toByteArray(), "UTF-8");
			Log.d(TAG, "response=" + response);
			isSuccess = isResponseBodyTrue(response);
		} catch (Exception e) {
			// A connection failure or timeout ends here as failure, with no retry.
			Log.e(TAG, e.getMessage(), e);
			isSuccess = false;
		}

		// This value reaches onPostExecute as its result.
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// UIスレッドから処理する内容
		Log.d(TAG, "onPostExecute");
		// Runs on the UI thread; with no listener the result is dropped.
		if (listener != null) {
			listener.onResult(result);
		}
	}

	// XMLの結果を判定する
	// #return : true(成功) false(失敗)
	private boolean isResponseBodyTrue(String body) {
		// 	エラー判定１必須レスポンス「InsStatus」の判定
		String insStatus = ServerUtils.searchXmlTag(body, "InsStatus");
		// The four tags are checked in order, and the first one holding error fails the result;
		// any other values pass.
		if (insStatus.equals("error")) {
			Log.i(TAG, "Cross Point error.");
			return false;
		}

		// エラー判定２必須レスポンス「UpdStatus」の判定
		String updStatus = ServerUtils.searchXmlTag(body, "UpdStatus");
		if (updStatus.equals("error")) {
			return false;
		}

		// エラー判定３必須レスポンス「DelStatus」の判定
		String delStatus = ServerUtils.searchXmlTag(body, "DelStatus");
		if (delStatus.equals("error")) {
			return false;
		}

		// エラー判定４必須レスポンス「Dummy」の判定
		String dummy = ServerUtils.searchXmlTag(body, "Dummy");
		if (dummy.equals("error")) {
			return false;
		}

		return true;
	}
}
