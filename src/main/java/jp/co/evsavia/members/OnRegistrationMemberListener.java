package jp.co.evsavia.members;

/**
 * Receives the registration id as a string.
 */
public interface OnRegistrationMemberListener {
	public abstract void onRegistration(String registerId);
}
