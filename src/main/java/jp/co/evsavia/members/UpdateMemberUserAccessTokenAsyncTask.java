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
            Log.i(TAG, "CPAPI-updMember URL: " + url);
        } else {
            Log.i(TAG, "CPAPI-updMember URL: null");
        }
        return url;
    }
}
