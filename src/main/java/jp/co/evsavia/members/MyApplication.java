/*
 * Keeps a static reference to the running Application so code without a Context can reach it, and
 * reports the app's visibility from the activity lifecycle monitor registered at startup.
 */
package jp.co.evsavia.members;

import android.app.Application;

/**
 * アプリケーションクラスです．
 */
public class MyApplication extends Application {

    /** インスタンス. */
    private static MyApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // アプリケーションの状態監視
        registerActivityLifecycleCallbacks(ApplicationStateMonitor.getInstance());
        // Rakuza SDK の初期化
        new RakuzaHelper(this).init();
    }

    /**
     * このアプリの状態を返します
     */
    public ApplicationState getApplicationState() {
        // Delegates to the monitor registered in onCreate, so the value follows activity lifecycle
        // events.
        return ApplicationStateMonitor.getInstance().getState();
    }
}
