package jp.co.evsavia.members;

/**
 * Receives the registered member's net shop member id as a string.
 */
public interface OnRegistrationMemberListener {
	public abstract void onRegistration(String netShopMemberId);
}
