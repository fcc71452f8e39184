/*
 * Supplies the URL for the shared member-token update task: the member ID passed at execution is
 * paired with an empty token, so the server entry is cleared.
 */
package jp.co.evsavia.members;

import android.util.Log;

/**
 * ユーザーのデバイストークンをサーバーからクリアする．
 */
public class ClearMemberDeviceTokenAsyncTask extends UpdateMemberTokenAsyncTaskBase {

    final String TAG = "ClearMemberDeviceToken";

    @Override
    protected String getApiRequestUrl(String... arg) {
        String urlStr = ServerUtils.updMemberDeviceToken(arg[0], "");
        if (urlStr != null) {
            Log.i(TAG, "CPAPI-updMember URL: " + urlStr);
        } else {
            Log.i(TAG, "CPAPI-updMember URL: null");
        }
        return urlStr;
    }
}
