/*
 * Sends the stored member ID and user access token to the server in a background task, tracking
 * progress as a status string in SharedPreferences: updating, then success or fail. execute skips
 * while an updating run is under an hour old. Otherwise it cancels any recorded task, marks the
 * status updating, and starts a new task recorded in static fields. The callback writes the final
 * status only for that recorded task.
 */
package jp.co.evsavia.members;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

public class UpdateMemberUserAccessToken implements OnUpdateMemberInfoListener {
    private final String TAG = "UpdateMemberUAT";

    private final SharedPreferences sp;
    private String netShopMemberId = "";
    private String currentUserAccessToken = "";

    public UpdateMemberUserAccessToken(SharedPreferences sp) {
        this.sp = sp;
        netShopMemberId = CommonUtilities.getNetShopMemberId(sp); //保存している現在のユーザーID取得
        currentUserAccessToken = CommonUtilities.getPreferencesUserAccessToken(sp); //保存している現在のユーザーアクセストークン取得
    }

    protected final int UPDATING_TIMEOUT = 3600; //秒 - タイムアウトします。
    protected static UpdateMemberUserAccessTokenAsyncTask activeTask;
    protected static Date taskStartedTime;

    public Void execute() {
        String status = CommonUtilities.getPreferencesUserAccessTokenServerReflectStatus(sp); // 前回の送信状態
        // The status survives in preferences while the start time lives only in memory, so an
        // updating flag left from an earlier process is cleared by the branch below.
        if ("updating".equals(status)) {
            // sec (開始時刻が無い場合は経過済みとみなす)
            long diffSecond = taskStartedTime != null
                    ? (new Date().getTime() - taskStartedTime.getTime()) / 1000L
                    : UPDATING_TIMEOUT;
            // For example, a start 600 seconds ago skips, while 3600 seconds or more cancels the
            // old task and continues.
            if (diffSecond < UPDATING_TIMEOUT) {
                // 前のタスクが実行中の為スキップ (既に待機中も含む)
                Log.d(TAG, "前タスクが実行中のため、ユーザーアクセストークン更新処理をスキップ");
                return null;
            } else {
                // 一定期間経過
                UpdateMemberUserAccessTokenAsyncTask task = activeTask;
                // Cleared first so the cancelled task's callback fails the identity check and
                // cannot overwrite the status.
                activeTask = null;
                if (task != null) {
                    task.cancel(true);
                }
                Log.d(TAG, "前のユーザーアクセストークン更新処理をキャンセル");
            }
        }

        // 前回の送信状態を更新中に変更
        CommonUtilities.editPreferencesUserAccessTokenServerReflectStatus(sp, "updating");

        // 実行!
        UpdateMemberUserAccessTokenAsyncTask task = new UpdateMemberUserAccessTokenAsyncTask();
        task.setListener(this);

        // The status is already updating and both statics are set before the task starts, so a
        // second execute made meanwhile skips.
        activeTask = task;
        taskStartedTime = new Date();

        task.executeOnThreadPool(netShopMemberId, currentUserAccessToken);
        Log.d(TAG, "updateMemberUserAccessToken is executed.");

        return null;
    }

    @Override
    public Void onUpdateMemberInfoListener(UpdateMemberTokenAsyncTaskBase task, boolean success, int loopCount) {
        if (task != activeTask) {
            // 予期しないタスクが終了した為、結果を判定しない
            return null;
        }

        if (success) {
            Log.d(TAG, "サーバーへのユーザーアクセストークン更新処理：成功");
            Log.d(TAG, "netShopID = " + netShopMemberId
                    + "\nuser access Token = ***"
                    + ", CP");
        } else {
            Log.d(TAG, "サーバーへのユーザーアクセストークン更新処理：失敗");
        }

        // 前回の送信状態を成功/失敗に更新
        CommonUtilities.editPreferencesUserAccessTokenServerReflectStatus(sp, success ? "success" : "fail");

        return null;
    }
}
