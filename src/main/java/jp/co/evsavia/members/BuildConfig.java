package jp.co.evsavia.members;

/**
 * 認証キー管理クラスです．
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.co.evsavia.members";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.8";

    // 認証キーのユーザ名
    public static final String AuthorizationUsername = "YOUR_AUTHORIZATION_USERNAME";
    // 認証キーのパスワード
    public static final String AuthorizationPassword = "YOUR_AUTHORIZATION_PASSWORD";
}
