package jp.co.evsavia.members;

public interface OnLoginAsyncErrorListener {
	/**
	 * Gets the response body of the failed registration, or null when nothing came back.
	 */
	public abstract Void onLoginAsyncErrorListener(String body);
}
