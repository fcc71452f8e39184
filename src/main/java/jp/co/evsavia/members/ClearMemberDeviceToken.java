/*
 * Clears the device token registered on the server for the net shop member held in preferences,
 * and resets the locally saved token. The member ID is read once at construction. execute starts
 * the request on a thread pool with this object as listener, and the callback only logs the
 * outcome.
 */
package jp.co.evsavia.members;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * サーバーのデバイストークンをクリアする
 */
public class ClearMemberDeviceToken implements OnUpdateMemberInfoListener{
    private final String TAG = "ClearMemberDeviceToken";

    private final SharedPreferences sp;
    private String netShopMemberId = "";


    public ClearMemberDeviceToken(SharedPreferences sp) {
        this.sp = sp;
        netShopMemberId = CommonUtilities.getNetShopMemberId(sp);
    }

    public Void execute(){
        ClearMemberDeviceTokenAsyncTask clearMemberDeviceTokenAsyncTask = new ClearMemberDeviceTokenAsyncTask();
        clearMemberDeviceTokenAsyncTask.setListener(this);
        // The local reset that follows runs right after launch without waiting, so it happens even
        // if the server call later fails.
        clearMemberDeviceTokenAsyncTask.executeOnThreadPool(netShopMemberId);

        // 保存しているトークンIDをリセットする．
        CommonUtilities.editPreferencesLastTokenId(sp, "");

        Log.d(TAG, "ClearMemberDeviceToken is executed.");
        return null;
    }

    @Override
    public Void onUpdateMemberInfoListener(UpdateMemberTokenAsyncTaskBase asyncTask, boolean isSuccess, int loopCount) {
        if (isSuccess) {
            Log.d(TAG, "サーバーのデバイストークンクリア処理：成功");
            Log.d(TAG, "netShopID = " + netShopMemberId + ", CP");
        } else {
            Log.d(TAG, "サーバーのデバイストークンクリア処理：失敗");
        }
        return null;
    }
}
