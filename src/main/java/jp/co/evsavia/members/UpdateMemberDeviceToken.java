/*
 * Sends the stored member ID and device token to the server in a background task, only when needed
 * and only one task at a time across all instances. The constructor reads the current and
 * last-sent values from SharedPreferences. execute drops a task older than an hour, asks
 * judgeToExecuteOrNot, then records and starts a new task. The task reports back through
 * onUpdateMemberInfoListener, which on success saves the sent pair as last-sent and then frees the
 * slot.
 */
package jp.co.evsavia.members;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateMemberDeviceToken implements OnUpdateMemberInfoListener {
	private final String TAG = "UpdateMemberDeviceToken";

	private SharedPreferences sp;
	private String currentMemberId = "";
	private String currentTokenId = "";
	private String lastMemberId = "";
	private String lastTokenId = "";
	private String sendPattern = "";
	private String lastMultiBrandAppId = "";
	private boolean forceUpdate = false;

	public UpdateMemberDeviceToken(SharedPreferences sp, String sendPattern, boolean forceUpdate) {
		this.sp = sp;
		currentMemberId = CommonUtilities.getNetShopMemberId(sp); //保存している現在のユーザーID取得
		currentTokenId = CommonUtilities.getPreferencesTokenId(sp); //保存している現在のトークン取得
		lastMemberId = CommonUtilities.getLastNetShopMemberId(sp); //保存している前回送信したユーザーIDを取得
		lastTokenId = CommonUtilities.getPreferencesLastTokenId(sp); //保存している前回送信したトークンIDを取得
		this.sendPattern = sendPattern; //送信パターン
		lastMultiBrandAppId = CommonUtilities.getPreferencesLastMultiBrandAppId(sp); // 前回更新時に利用したマルチブランドID
		this.forceUpdate = forceUpdate; // 強制更新
	}

	/**
	 * One hour; execute treats a task recorded longer ago than this as stuck and replaces it.
	 */
	protected final int UPDATING_TIMEOUT = 3600; //秒 - タイムアウトします。
	/**
	 * Static, so the one-task rule spans every instance, while each instance reads its own values
	 * from preferences when built.
	 */
	protected static UpdateMemberDeviceTokenAsyncTask activeTask;
	protected static Date taskStartedTime;

	public Void execute() {
		// 実行中の場合は一定時間経過後に削除
		if (activeTask != null && taskStartedTime != null) {
			// sec
			long diffSecond = (new Date().getTime() - taskStartedTime.getTime()) / 1000L;
			// For example, a task started 3700 seconds ago gives 3700 >= 3600, so it is cancelled
			// and a new one may start below.
			if (diffSecond >= UPDATING_TIMEOUT) {
				// 一定期間経過後に削除
				UpdateMemberDeviceTokenAsyncTask task = activeTask;
				// Cleared before cancel so judgeToExecuteOrNot sees the slot free, and the
				// cancelled task's later callback fails the identity check in
				// onUpdateMemberInfoListener.
				activeTask = null;
				task.cancel(true);
			}
		}

		// 実行条件を満たしていない場合は処理をスキップ (既に待機中も含む)
		if (!judgeToExecuteOrNot()) {
			Log.d(TAG, "Execute is canceled. check following params.. "
					+ " currentMemberId:" + currentMemberId
					+ ",lastMemberId:" + lastMemberId
					+ ",currentTokenId:" + currentTokenId
					+ ",lastTokenId:" + lastTokenId
					+ ",sendPattern:" + sendPattern);
			return null;
		}

		// 実行!
		UpdateMemberDeviceTokenAsyncTask task = new UpdateMemberDeviceTokenAsyncTask();
		task.setListener(this);
		// Both statics are set before the task starts, so a second execute call made meanwhile is
		// refused by judgeToExecuteOrNot.
		activeTask = task;
		taskStartedTime = new Date();

		task.executeOnThreadPool(currentMemberId, currentTokenId, sendPattern);
		Log.d(TAG, "updateMemberDeviceToken is executed. sendPattern:" + sendPattern);

		return null;
	}

	/**
	 * Checks run in order: a running task blocks, and a missing ID or token blocks even a forced
	 * run. After that, force, a stored brand ID, or a changed ID or token allows sending.
	 */
	public boolean judgeToExecuteOrNot() {
		if (activeTask != null) {
			return false;
		}
		if (TextUtils.isEmpty(currentMemberId) || TextUtils.isEmpty(currentTokenId)) {
			return false;
		}
		if (this.forceUpdate) {
			return true;
		}
		// 前回のブランド変更後
		if (!"".equals(lastMultiBrandAppId)) {
			return true;
		}
		if (!currentMemberId.equals(lastMemberId)
				|| !currentTokenId.equals(lastTokenId)) {
			return true;
		}
		return false;
	}

	@Override
	public Void onUpdateMemberInfoListener(UpdateMemberTokenAsyncTaskBase task, boolean success, int loopCount) {
		// Ignores callbacks from a cancelled task, and repeat callbacks from the same task once
		// the first has cleared activeTask.
		if (task != activeTask) {
			// 予期しないタスクのが終了した為、結果を判定しない
			return null;
		}

		Date date;
		SimpleDateFormat sdf;
		if (success) {
			date = new Date();
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Log.d(TAG
					, "netShopID = " + currentMemberId
					+ "\nsend Time = " + sdf.format(date)
					+ "\ndevice Token = " + currentTokenId
					+ "\nsend Pattern = " + sendPattern
					+ ", CP");
			// Recording the sent pair and clearing the brand ID makes judgeToExecuteOrNot refuse
			// the next run until the ID or token changes or a run is forced.
			CommonUtilities.editPreferencesLastNetShopMemberId(sp, currentMemberId); //送信したユーザーIDを前回送信したユーザーIDとして保存
			CommonUtilities.editPreferencesLastTokenId(sp, currentTokenId);
			CommonUtilities.editPreferencesLastMultiBrandAppId(sp, "");
		}

		// 次の実行を可能にする
		activeTask = null;

		return null;
	}
}
