/*
 * Single-method callback that LoginAsyncTask calls after a successful registration has been saved.
 */
package jp.co.evsavia.members;

public interface OnLoginListener {
	public abstract void onLogin();
}
