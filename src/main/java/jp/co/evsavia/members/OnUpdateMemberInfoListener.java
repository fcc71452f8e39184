package jp.co.evsavia.members;

public interface OnUpdateMemberInfoListener {
	/**
	 * Gets the task that finished, its success flag and retry count. The return type is Void, so
	 * implementations can only return null.
	 */
	public abstract Void onUpdateMemberInfoListener(UpdateMemberTokenAsyncTaskBase task, boolean success, int loopCount);
}
