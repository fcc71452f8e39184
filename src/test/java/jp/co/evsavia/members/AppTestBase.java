/*
 * Base for the Robolectric tests. Before each test it points the app's API settings at a local
 * StandInServer and makes AsyncTask work run inline. It also clears the database and state-monitor
 * singletons left by the previous test, so each test starts from a fresh database and app state.
 * Helpers find an activity's WebView, give a writable database, insert rows from column/value
 * pairs and count rows.
 */
package jp.co.evsavia.members;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URI;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import jp.co.evsavia.members.db.DatabaseOpenHelper;
import standin.StandInServer;

/**
 * テスト共通: スタンドインサーバーへの接続設定，AsyncTask の同期実行，前のテストの静的状態のリセット，DB 行の登録．
 */
abstract class AppTestBase {
    /**
     * Static, so one server serves every test in the JVM; it is created only by the first
     * setUpApp.
     */
    static StandInServer server;
    MyApplication app;
    SharedPreferences pref;
    SharedPreferences settings;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            // アプリの接続先 (設定) をスタンドインサーバーへ向ける
            server = new StandInServer();
            // The authority properties get only host and port, and the scheme is set to http
            // separately.
            String authority = URI.create(server.getAddress()).getAuthority();
            System.setProperty("cpapi.url", server.getAddress() + "/cpapi/");
            System.setProperty("cpapi.scheme", "http");
            System.setProperty("cpapi.authority", authority);
            System.setProperty("shopapi.scheme", "http");
            System.setProperty("shopapi.authority", authority);
        }
        // A test may leave the server failing, and resetting it here keeps that from reaching the
        // next test.
        server.setFailing(false);
        // AsyncTask は呼び出したスレッドで実行し，結果はメインルーパーの idle() で受け取る
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The helper singleton outlives a test. It is closed and nulled so that db() makes
        // getInstance open a helper for the current application.
        DatabaseOpenHelper previous = ReflectionHelpers.getStaticField(DatabaseOpenHelper.class, "instance");
        if (previous != null) {
            previous.close();
        }
        ReflectionHelpers.setStaticField(DatabaseOpenHelper.class, "instance", null);
        // The monitor singleton also survives between tests. Its state and activity counters go
        // back to NO_ACTIVITY and 0, so activities from one test do not shift the counts seen by
        // the next.
        ApplicationStateMonitor monitor = ApplicationStateMonitor.getInstance();
        ReflectionHelpers.setField(monitor, "mState", ApplicationState.NO_ACTIVITY);
        ReflectionHelpers.setField(monitor, "alive", 0);
        ReflectionHelpers.setField(monitor, "running", 0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // brand_pref holds values such as the member "id" the tests write, and the default
        // preferences hold the beacon switches.
        pref = app.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        settings = PreferenceManager.getDefaultSharedPreferences(app);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Assumes the WebView is the first child of the activity's content view; any other layout
     * makes the cast throw ClassCastException.
     */
    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    SQLiteDatabase db() {
        return DatabaseOpenHelper.getInstance(app).getWritableDatabase();
    }

    /**
     * Arguments alternate column name and value. For example, insert(T, "shop_id", 1, "latitude",
     * "35.5") puts shop_id="1" and latitude="35.5", since each value goes through String.valueOf
     * and column affinity converts it. An odd count runs the index past the array. insertOrThrow
     * makes a failed insert fail the test rather than return -1.
     */
    void insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        db().insertOrThrow(table, null, values);
    }

    /**
     * A null where counts every row of the table.
     */
    long count(String table, String where) {
        return DatabaseUtils.queryNumEntries(db(), table, where);
    }
}
