/*
 * Immutable holder for two login key strings; both are set once in the constructor and only read
 * back through the getters.
 */
package jp.co.evsavia.members;

/**
 * アプリのログインキー (getAppKey の結果) です．
 */
public class AppKey {
    private final String appLoginKey1;
    private final String appLoginKey2;

    public AppKey(String appLoginKey1, String appLoginKey2) {
        this.appLoginKey1 = appLoginKey1;
        this.appLoginKey2 = appLoginKey2;
    }

    public String getAppLoginKey1() { return appLoginKey1; }
    public String getAppLoginKey2() { return appLoginKey2; }
}
