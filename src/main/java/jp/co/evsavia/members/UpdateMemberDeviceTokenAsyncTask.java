/*
 * Turns the member ID and token, the first two of the params passed by
 * UpdateMemberDeviceToken.execute, into the update URL; a null URL is returned as is and makes the
 * base request fail.
 */
package jp.co.evsavia.members;

import android.util.Log;

public class UpdateMemberDeviceTokenAsyncTask extends UpdateMemberTokenAsyncTaskBase {
	final String TAG = "UpdateMemberDeviceToken";

	@Override
	protected String getApiRequestUrl(String... params) {
		String memberId = params[0];
		String tokenId = params[1];
		String sendPattern = params[2];

		String url = ServerUtils.updMemberDeviceToken(memberId, tokenId);
		if (url != null) {
			Log.i(TAG, "CPAPI-updMember URL: " + url);
		} else {
			Log.i(TAG, "CPAPI-updMember URL: null");
		}
		return url;
	}
}
