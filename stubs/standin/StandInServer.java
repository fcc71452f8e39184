// Stand-in: CP ポイントカード API サーバーとショップ API サーバーの代替 (stubs/)。127.0.0.1 の空きポートで
// JDK の com.sun.net.httpserver により動く。会員はメモリ上に保持し，アプリが読む XML タグで応答する。
// 署名 (signing) は検証しない。アプリは設定 (システムプロパティ) でここを向く: README を参照。
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class StandInServer {

    /** CP サーバーの会員 */
    public static class Member {
        public String netShopMemberId;
        public String password;
        public String mailAddress;
        /** 都道府県名 (customAttribute100) */
        public String prefecture;
        /** Rakuza ユーザーアクセストークン */
        public String customAttribute90 = "";
        /** デバイストークン */
        public String customAttribute98 = "";
        public final String appLoginKey1 = UUID.randomUUID().toString();
        public final String appLoginKey2 = UUID.randomUUID().toString();
        /** ポイント付与された商品コード */
        public final List<String> grantedItems = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Member> members = new HashMap<>();
    /** ショップ API が受け取った通知履歴 (JSON) */
    private final List<String> notificationHistories = new ArrayList<>();
    private boolean failing;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Member getMember(String netShopMemberId) {
        return members.get(netShopMemberId);
    }

    /** 試用・テスト用: メールアドレスでログインできる会員を登録する */
    public synchronized Member addMember(String netShopMemberId, String mailAddress, String password) {
        Member member = new Member();
        member.netShopMemberId = netShopMemberId;
        member.mailAddress = mailAddress;
        member.password = password;
        members.put(netShopMemberId, member);
        return member;
    }

    public synchronized List<String> getNotificationHistories() {
        return new ArrayList<>(notificationHistories);
    }

    /** 試用・テスト用: 障害中として全 API を 503 で応答させる */
    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String body;
        synchronized (this) {
            if (failing) {
                body = null;
                status = 503;
            } else if (path.startsWith("/cpapi/")) {
                // CP API のクエリは Windows-31J でエンコードされている
                body = cpApi(path.substring("/cpapi/".length()), query(raw, "Windows-31J"));
            } else if (path.equals("/myPoint/coupon/updateBeaconNotifHisList")) {
                body = shopApi(query(raw, "UTF-8"));
                status = body == null ? 400 : 200;
            } else {
                body = null;
                status = 404;
            }
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String cpApi(String api, Map<String, String> q) {
        Member member = members.get(q.containsKey("memberId") ? q.get("memberId") : q.get("netShopMemberId"));
        switch (api) {
            case "insMember": {
                String id = q.get("netShopMemberId");
                if (id == null || id.isEmpty() || members.containsKey(id)) {
                    return xml("<InsStatus>error</InsStatus>");
                }
                Member created = addMember(id, null, q.getOrDefault("password", ""));
                created.prefecture = q.get("customAttribute100");
                return xml("<InsStatus>success</InsStatus>");
            }
            case "getMemberInfo":
                if (member == null) {
                    return xml("<GetStatus>error</GetStatus>");
                }
                return xml("<GetStatus>success</GetStatus><CustomAttribute90>" + member.customAttribute90 + "</CustomAttribute90>");
            case "updMember":
                if (member == null) {
                    return xml("<UpdStatus>error</UpdStatus>");
                }
                member.customAttribute90 = q.getOrDefault("customAttribute90", member.customAttribute90);
                member.customAttribute98 = q.getOrDefault("customAttribute98", member.customAttribute98);
                return xml("<UpdStatus>success</UpdStatus>");
            case "delMember":
                if (member == null || !"1".equals(q.get("delMember"))) {
                    return xml("<DelStatus>error</DelStatus>");
                }
                members.remove(member.netShopMemberId);
                return xml("<DelStatus>success</DelStatus>");
            case "getAppKey":
                if (member == null) {
                    for (Member m : members.values()) {
                        if (m.mailAddress != null && m.mailAddress.equals(q.get("mailAddress")) && m.password.equals(q.get("password"))) {
                            member = m;
                        }
                    }
                }
                if (member == null) {
                    return xml("<GetStatus>error</GetStatus>");
                }
                return xml("<GetStatus>success</GetStatus><AppLoginKey1>" + member.appLoginKey1
                        + "</AppLoginKey1><AppLoginKey2>" + member.appLoginKey2 + "</AppLoginKey2>");
            case "getGrantPointByDetail":
                if (member == null || q.get("ItemCd1") == null || q.get("ItemCd1").isEmpty()) {
                    return xml("<InsStatus>error</InsStatus>");
                }
                member.grantedItems.add(q.get("ItemCd1"));
                return xml("<InsStatus>success</InsStatus>");
            default:
                return xml("<Dummy>error</Dummy>");
        }
    }

    private String shopApi(Map<String, String> q) {
        try {
            JSONArray rows = new JSONArray(q.get("json"));
            for (int i = 0; i < rows.length(); i++) {
                notificationHistories.add(rows.getJSONObject(i).toString());
            }
            return "{\"result\":\"success\"}";
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private static String xml(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + content + "</Response>";
    }

    private static Map<String, String> query(String raw, String charset) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return q;
    }
}
