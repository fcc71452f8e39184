/*
 * Turns the member ID and user access token, the two params passed by
 * UpdateMemberUserAccessToken.execute, into the update URL; a null URL is returned as is and makes
 * the base request fail.
 */
package jp.co.evsavia.members;

import android.util.Log;

public class UpdateMemberUserAccessTokenAsyncTask extends UpdateMemberTokenAsyncTaskBase {
    final String TAG = "UpdateMemberUAT";

    @Override
    protected String getApiRequestUrl(String... params) {
        String memberId = params[0];
        String userAccessToken = params[1];

        String url = ServerUtils.updMemberUserAccessToken(memberId, userAccessToken);
        if (url != null) {
            // URLにはユーザーアクセストークンが含まれるため出力しない
            Log.i(TAG, "CPAPI-updMember URL: 作成済み");
        } else {
            Log.i(TAG, "CPAPI-updMember URL: null");
        }
        return url;
    }
}
