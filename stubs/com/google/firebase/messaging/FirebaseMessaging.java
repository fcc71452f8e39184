// Stand-in: 端末のプッシュ通知サービス (Firebase Cloud Messaging) の代替 (stubs/)。
// getToken() は実行ごとに1つのトークンを play-services-tasks の Task で返す。
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    /** この実行のデバイストークン */
    private final String token = "standin-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
