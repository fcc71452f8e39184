// Stand-in: Rakuza モバイルバックエンド SDK の代替 (stubs/)。RakuzaHelper が使うメンバーのみ。
package jp.co.pscsrv.android.baasatrakuza.model;

import java.util.HashMap;
import java.util.Map;

/**
 * アプリケーション設定．値の無い項目は "" を返します．
 */
public class RKZApplicationConfig {
    private final Map<String, String> attributes;

    public RKZApplicationConfig(Map<String, String> attributes) {
        this.attributes = new HashMap<>(attributes);
    }

    public String getAttributesValueString(String name) {
        return attributes.getOrDefault(name, "");
    }
}
