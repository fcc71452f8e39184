// Stand-in: Rakuza モバイルバックエンド SDK の代替 (stubs/)。RakuzaHelper が使うメンバーのみ。
package jp.co.pscsrv.android.baasatrakuza.model;

/**
 * Rakuza のユーザー．登録時に番号とアクセストークンが振られます．
 */
public class User {
    private String userNo;
    private String userAccessToken;

    public String getUserNo() { return userNo; }
    public void setUserNo(String userNo) { this.userNo = userNo; }
    public String getUserAccessToken() { return userAccessToken; }
    public void setUserAccessToken(String userAccessToken) { this.userAccessToken = userAccessToken; }
}
