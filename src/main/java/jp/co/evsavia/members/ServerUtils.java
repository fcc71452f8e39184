/*
 * Builds signed request URLs for a point-service API and reads its XML replies. Each builder
 * concatenates the tenant and shop codes with call-specific parameters, hashes that text plus
 * STATIC_KEY with md5, and appends the hash as signing. Where a value needs percent-encoding, the
 * signature covers the raw value while the sent query carries its Windows-31J encoded form, and
 * md5 hashes MS932 bytes, an alias of that code page. The builders only return URL strings;
 * isResponseSuccess takes a reply body and uses searchXmlTag to look for an error status. post and
 * getBrandAppDeviceTokenCustomAttributeNo perform HTTP themselves.
 */
package jp.co.evsavia.members;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerUtils {
    /**
     * TENANT_CD and SHOP_CD lead every query and signing source here; RegistMember.getTopPageUrl
     * also reads TENANT_CD.
     */
    static final String TENANT_CD = "30001";
    static final String SHOP_CD = "9999";
    private static final String STATIC_KEY = "YOUR_SIGNING_KEY";
    /**
     * Read once at class initialization and overridable with the cpapi.url system property;
     * builders append the endpoint name directly, so the value must end with '/'.
     */
    private static final String API_URL = System.getProperty("cpapi.url", "https://api.point-service.jp/cpapi/");

    // Issue a POST request to the server.
    private static void post(String endpoint, String registrationId) throws IOException {
        // Turns a malformed endpoint into an unchecked IllegalArgumentException and drops the
        // original exception.
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // registrationId is appended as is, without percent-encoding.
        bodyBuilder.append("regId=").append(registrationId);

        // constructs the POST body using the parameters
        String body = bodyBuilder.toString();

        Log.v("TEST", "Posting '" + body + "' to " + url);
        // getBytes uses the platform default charset, and the same array sets the fixed streaming
        // length, so the declared length matches the bytes written.
        byte[] bytes = body.getBytes();

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any status but 200, other 2xx codes included, becomes an IOException; the finally
            // block disconnects on both paths.
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    //API ID取得URL作成
    public static String getAppId(String deviceToken) {
        // The signing source puts the key right after the raw token with no separator, e.g.
        // "tenantCd=30001&shopCd=9999&customAttribute100=abc" followed by the key.
        StringBuilder sb1 = new StringBuilder();
        sb1.append("tenantCd=");
        sb1.append(TENANT_CD);
        sb1.append("&shopCd=");
        sb1.append(SHOP_CD);
        sb1.append("&customAttribute100=");
        sb1.append(deviceToken);
        sb1.append(STATIC_KEY);
        String signing = md5(sb1.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);
        sb2.append("&customAttribute100=");
        try {
            // URLEncoder writes spaces as '+', and replace turns them into %20, e.g. "a b" gives
            // "a%20b"; if the charset is unsupported the value is left out while the signature
            // still covers it.
            sb2.append(URLEncoder.encode(deviceToken, "Windows-31j").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb2.append("&signing=");
        sb2.append(signing);

        Log.d("GetAppID query", sb2.toString());
        return API_URL + "getAppID" + "?" + sb2.toString();
    }

    //新規会員登録URL作成
    public static String insMember(String SNSMemberId, String deviceToken, String prefName) {
        // The signing source and the sent query keep the same parameter order; only
        // customAttribute100 is encoded, while the token goes out unencoded as password and
        // netShopMemberId comes last before the key.
        StringBuilder sb1 = new StringBuilder();
        sb1.append("tenantCd=");
        sb1.append(TENANT_CD);

        sb1.append("&password=");
        sb1.append(deviceToken);

        sb1.append("&customAttribute100=");
        sb1.append(prefName);

        sb1.append("&shopCd=");
        sb1.append(SHOP_CD);

        sb1.append("&netShopMemberId=");
        sb1.append(SNSMemberId);
        sb1.append(STATIC_KEY);
        String signing = md5(sb1.toString());

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);

        sb2.append("&password=");
        sb2.append(deviceToken);

        sb2.append("&customAttribute100=");
        try {
            sb2.append(URLEncoder.encode(prefName, "Windows-31j").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);

        sb2.append("&netShopMemberId=");
        sb2.append(SNSMemberId);

        sb2.append("&signing=");
        sb2.append(signing);

        // the query holds the password and is not logged
        Log.d("insMember query", "netShopMemberId=" + SNSMemberId);
        return API_URL + "insMember" + "?" + sb2.toString();
    }

    //会員情報取得URL作成
    public static String getMemberInfo(String memberId) {
        // No value is encoded, so the signing source is exactly the sent query plus the key.
        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);
        sb2.append("&memberId=");
        sb2.append(memberId);
        String signing = md5(sb2.toString() + STATIC_KEY);
        sb2.append("&signing=");
        sb2.append(signing);

        Log.d("updMember query", sb2.toString());
        return API_URL + "getMemberInfo" + "?" + sb2.toString();
    }

    //会員情報更新URL作成 デバイストークン登録用
    public static String updMemberDeviceToken(String memberId, String deviceTokenId) {
        // memberId is sent as netShopMemberId and the token as customAttribute98; the whole query,
        // signing included, is logged.
        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);
        sb2.append("&netShopMemberId=");
        sb2.append(memberId);
        sb2.append("&customAttribute98=");
        sb2.append(deviceTokenId);
        String signing = md5(sb2.toString() + STATIC_KEY);
        sb2.append("&signing=");
        sb2.append(signing);

        Log.d("ServerUtils", String.format("updMemberDeviceToken query: %s", sb2.toString()));
        return API_URL + "updMember" + "?" + sb2.toString();
    }

    //会員情報更新URL作成 アクセストークン登録用
    public static String updMemberUserAccessToken(String memberId, String userAccessTokenId) {
        // Same shape as updMemberDeviceToken but with customAttribute90, and only the member id is
        // logged.
        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);
        sb2.append("&netShopMemberId=");
        sb2.append(memberId);
        sb2.append("&customAttribute90=");
        sb2.append(userAccessTokenId);
        String signing = md5(sb2.toString() + STATIC_KEY);
        sb2.append("&signing=");
        sb2.append(signing);

        Log.d("ServerUtils", "updMemberRakuzaUserAccessToken query: netShopMemberId=" + memberId);
        return API_URL + "updMember" + "?" + sb2.toString();
    }

    //ユーザーアクセストークン用のcustomAttributeNo取得
    private static String getBrandAppDeviceTokenCustomAttributeNo() {
        // Does a blocking GET on the calling thread and returns attributeNo when the status is
        // below 400 and the field is present and non-null, otherwise null.
        try {
            String url = String.format("%s?t=%s&brandId=%s&deviceTokenId=%s",
                    "https://mypoint.example/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo",
                    "YOUR_BRAND_ACCESS_KEY", "", "1");
            HttpGet request = new HttpGet();
            request.setURI(new URI(url));
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);

            // Any status under 400 counts as success here, redirects included.
            if (response.getStatusLine().getStatusCode() < 400) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                response.getEntity().writeTo(output);
                JSONObject json = new JSONObject(output.toString());

                if (!json.isNull("attributeNo")) {
                    // 通常はこっちに入る
                    return json.getString("attributeNo");
                }
            }

            // 応答エラーや未設定の場合はnull
            return null;

        } catch (Exception e) {
            throw new RuntimeException("attributeNo download error");
        }
    }

    //退会登録URL作成
    public static String withdrawMembership(String memberId, int leaveReasonCode, String comment) {
        // delMember is always 1, and the reason code and remarks follow it in both the signing
        // source and the sent query.
        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);
        sb2.append("&netShopMemberId=");
        sb2.append(memberId);
        sb2.append("&delMember=");
        sb2.append("1");
        sb2.append("&leaveReasonId=");
        // Uri.encode leaves the digits and minus sign of a decimal int unchanged, e.g. 3 gives
        // "3", so the signed and sent values match.
        String code = Uri.encode(String.valueOf(leaveReasonCode));
        sb2.append(code);
        sb2.append("&leaveRemarks=");
        // The remarks enter the signature raw and are encoded only in the sent copy below.
        sb2.append(comment);
        String signing = md5(sb2.toString() + STATIC_KEY);
        StringBuilder sb3 = new StringBuilder();
        sb3.append("tenantCd=");
        sb3.append(TENANT_CD);
        sb3.append("&shopCd=");
        sb3.append(SHOP_CD);
        sb3.append("&netShopMemberId=");
        sb3.append(memberId);
        sb3.append("&delMember=");
        sb3.append("1");
        sb3.append("&leaveReasonId=");
        sb3.append(code);
        sb3.append("&leaveRemarks=");
        try {
            // Spaces stay '+' here, since there is no %20 replacement; String.valueOf turns null
            // into "null", the same text StringBuilder.append put into the signing source.
            sb3.append(URLEncoder.encode(String.valueOf(comment),"Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb3.append("&signing=");
        sb3.append(signing);
        Log.d("updMember query", sb3.toString());
        return API_URL + "delMember" + "?" + sb3.toString();
    }

    //来店ポイント（購入ポイント付与）URL生成
    public static String getGrantPointByDetailUrl(String memberId, String grantPoint) {
        // Builds a single zero-priced line item with quantity 1 and grantPoint as ItemCd1; nothing
        // is encoded, so the second builder repeats the first exactly before signing is appended.
        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);
        sb2.append("&memberId=");
        sb2.append(memberId);
        sb2.append("&amountTotalInTax=");
        sb2.append(0);
        sb2.append("&amountTotalNoTax=");
        sb2.append(0);
        sb2.append("&detailNum=");
        sb2.append(1);
        sb2.append("&ItemCd1=");
        sb2.append(grantPoint);
        sb2.append("&unitPrice1=");
        sb2.append(0);
        sb2.append("&salesUnitPrice1=");
        sb2.append(0);
        sb2.append("&salesNum1=");
        sb2.append(1);
        sb2.append("&tax1=");
        sb2.append(0);
        String signing = md5(sb2.toString() + STATIC_KEY);
        StringBuilder sb3 = new StringBuilder();
        sb3.append("tenantCd=");
        sb3.append(TENANT_CD);
        sb3.append("&shopCd=");
        sb3.append(SHOP_CD);
        sb3.append("&memberId=");
        sb3.append(memberId);
        sb3.append("&amountTotalInTax=");
        sb3.append(0);
        sb3.append("&amountTotalNoTax=");
        sb3.append(0);
        sb3.append("&detailNum=");
        sb3.append(1);
        sb3.append("&ItemCd1=");
        sb3.append(grantPoint);
        sb3.append("&unitPrice1=");
        sb3.append(0);
        sb3.append("&salesUnitPrice1=");
        sb3.append(0);
        sb3.append("&salesNum1=");
        sb3.append(1);
        sb3.append("&tax1=");
        sb3.append(0);
        sb3.append("&signing=");
        sb3.append(signing);
        Log.d("来店ポイント（購入ポイント付与） updMember query", sb3.toString());
        return API_URL + "getGrantPointByDetail" + "?" + sb3.toString();
    }

    //伝票番号取得API生成
    public static String getSlipNoUrl() {
        // The smallest signed query: only the tenant and shop codes.
        StringBuilder sb1 = new StringBuilder();
        sb1.append("tenantCd=");
        sb1.append(TENANT_CD);
        sb1.append("&shopCd=");
        sb1.append(SHOP_CD);
        String signing = ServerUtils.md5(sb1.toString() + STATIC_KEY);

        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);
        sb2.append("&signing=");
        sb2.append(signing);
        Log.d("伝票番号取得 getSlipNo query", sb2.toString());
        return API_URL + "getSlipNo" + "?" + sb2.toString();
    }

    //来店ポイント（購入ポイント付与）API生成
    public static String updPurchasePointByDetailUrl(String memberId, String boughtDate, String posNo, String pointId, String baseGrantPoint, String additionalGrantPoint, String productCode, String productName, String slipNo) {
        // productCode is sent as both ItemCd1 and JanCd1; of all values, only productName is
        // percent-encoded, and the signature covers its raw form.
        StringBuilder sb2 = new StringBuilder();
        sb2.append("tenantCd=");
        sb2.append(TENANT_CD);
        sb2.append("&shopCd=");
        sb2.append(SHOP_CD);
        sb2.append("&memberId=");
        sb2.append(memberId);
        sb2.append("&slipDate=");
        sb2.append(boughtDate);
        sb2.append("&posNo=");
        sb2.append(posNo);
        sb2.append("&slipNo=");
        sb2.append(slipNo);
        sb2.append("&pointId=");
        sb2.append(pointId);
        sb2.append("&baseGrantPoint=");
        sb2.append(baseGrantPoint);
        sb2.append("&specialGrantPoint=");
        sb2.append(additionalGrantPoint);
        sb2.append("&detailNum=");
        sb2.append(1);
        sb2.append("&ItemCd1=");
        sb2.append(productCode);
        sb2.append("&JanCd1=");
        sb2.append(productCode);
        sb2.append("&ItemName1=");
        sb2.append(productName);
        sb2.append("&unitPrice1=");
        sb2.append(0);
        sb2.append("&salesUnitPrice1=");
        sb2.append(0);
        sb2.append("&salesNum1=");
        sb2.append(1);
        sb2.append("&tax1=");
        sb2.append(0);
        String signing = md5(sb2.toString() + STATIC_KEY);
        StringBuilder sb3 = new StringBuilder();
        sb3.append("tenantCd=");
        sb3.append(TENANT_CD);
        sb3.append("&shopCd=");
        sb3.append(SHOP_CD);
        sb3.append("&memberId=");
        sb3.append(memberId);
        sb3.append("&slipDate=");
        sb3.append(boughtDate);
        sb3.append("&posNo=");
        sb3.append(posNo);
        sb3.append("&slipNo=");
        sb3.append(slipNo);
        sb3.append("&pointId=");
        sb3.append(pointId);
        sb3.append("&baseGrantPoint=");
        sb3.append(baseGrantPoint);
        sb3.append("&specialGrantPoint=");
        sb3.append(additionalGrantPoint);
        sb3.append("&detailNum=");
        sb3.append(1);
        sb3.append("&ItemCd1=");
        sb3.append(productCode);
        sb3.append("&JanCd1=");
        sb3.append(productCode);
        sb3.append("&ItemName1=");
        try {
            // Spaces in the product name stay '+', with no %20 replacement.
            sb3.append(URLEncoder.encode(String.valueOf(productName),"Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb3.append("&unitPrice1=");
        sb3.append(0);
        sb3.append("&salesUnitPrice1=");
        sb3.append(0);
        sb3.append("&salesNum1=");
        sb3.append(1);
        sb3.append("&tax1=");
        sb3.append(0);
        sb3.append("&signing=");
        sb3.append(signing);
        Log.d("来店ポイント（購入ポイント付与） updMember query", sb3.toString());
        return API_URL + "updPurchasePointByDetail" + "?" + sb3.toString();
    }

    //付与ポイント確定API
    public static String fixGrantPointUrl(String memberId, String grantPoint) {
        // grantPoint is sent as the slipNo value.
        String concatParameters = "tenantCd=" + TENANT_CD +
                "&shopCd=" + SHOP_CD +
                "&memberId=" + memberId +
                "&slipNo=" + grantPoint;
        // The key is signed as the userCd value, while the sent query carries userCd empty, so the
        // key appears in the URL only inside the hash.
        String signingSource = concatParameters +
                "&userCd=" + STATIC_KEY;
        String signing = ServerUtils.md5(signingSource);
        StringBuilder sb3 = new StringBuilder();
        sb3.append(concatParameters);
        sb3.append("&userCd=");
        sb3.append("&signing=");
        sb3.append(signing);
        Log.d("付与ポイント確定 fixGrantPoint query", sb3.toString());
        return API_URL + "fixGrantPoint" + "?" + sb3.toString();
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte.
     */
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try {
                md.update(str.getBytes("MS932"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] digest = md.digest();
            StringBuilder build = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes a byte unsigned, e.g. -1 gives "ff", and the loop pads
                // 10 ("a") to "0a" so every byte takes two characters.
                String s = Integer.toHexString(b & 0xff);
                while (s.length() < 2) {
                    s = '0' + s;
                }
                build.append(s);
            }
            return build.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns an empty string when MD5 is unavailable.
            e.printStackTrace();
            return "";
        }
    }

    // CPAPIのレスポンスにエラーのステータスが無ければtrue
    public static boolean isResponseSuccess(String body) {
        // Returns false as soon as any listed tag's text is exactly "error"; absent tags yield ""
        // and pass. For example, "<r><UpdStatus>error</UpdStatus></r>" fails, and each tag
        // reparses the body, up to five passes.
        for (String tagName : new String[]{"InsStatus", "UpdStatus", "DelStatus", "GetStatus", "Dummy"}) {
            if (searchXmlTag(body, tagName).equals("error")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text of the first element named tagName, or "" when it is absent or parsing
     * fails.
     */
    public static String searchXmlTag(String xml, String tagName) {
        Log.d("parseXml", "Start");
        XmlPullParser xmlPullParser = Xml.newPullParser();
        String str = "";
        try {
            xmlPullParser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            Log.d("parseXml", "Error");
        }
        boolean found = false;
        try {
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();
                        if (tagName.equals(name)) {
                            // nextText reads the text and moves to the end tag; an element with
                            // child elements makes it throw, leaving str as "".
                            str = xmlPullParser.nextText();
                            Log.d("parseXml", str);
                            found = true;
                        }
                        break;
                }
                // Stops at the first match, so later elements of the same name are ignored.
                if (found) {
                    break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            Log.d("parseXml", "Error");
        }
        return str;
    }

}
