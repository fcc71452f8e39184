// Stand-in: Rakuza モバイルバックエンド SDK の代替 (stubs/)。RakuzaHelper が使うメンバーのみ。
package jp.co.pscsrv.android.baasatrakuza.model;

/**
 * リクエストの結果 (HTTP と同じ意味のステータスコード)．
 */
public class RKZResponseStatus {
    private final int statusCode;
    private final String message;

    public RKZResponseStatus(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public boolean isSuccess() { return statusCode == 200; }
    public int getStatusCode() { return statusCode; }
    public String getMessage() { return message; }
}
