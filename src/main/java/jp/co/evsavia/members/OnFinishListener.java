/*
 * Single-method callback; Splash implements it to close itself.
 */
package jp.co.evsavia.members;

public interface OnFinishListener {
	public abstract void onFinish();
}
