/*
 * Tracks whether the app has live activities and whether any is visible, from the Android activity
 * lifecycle callbacks that this one shared instance receives. Two counters move in pairs: created
 * and destroyed adjust the alive count, and started and stopped adjust the running count. Each
 * counting callback recomputes the state that getState returns. Resumed, paused and save-instance
 * callbacks are ignored, and after every counting callback stateLog writes the state and both
 * counts to the debug log.
 */
package jp.co.evsavia.members;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * アプリケーションの状態を監視するためのクラスです．
 * Singleton として利用します．
 */
public class ApplicationStateMonitor implements Application.ActivityLifecycleCallbacks {

    /** ログタグ. */
    private static final String TAG = "ApplicationStateMonitor";
    /** インスタンス. */
    private static ApplicationStateMonitor instance;
    /** アプリケーションの状態を保持します. */
    private ApplicationState mState = ApplicationState.NO_ACTIVITY;
    /** 生きているアクティビティの数を保持します. */
    private int alive = 0;
    /** 実行中のアクティビティの数を保持します. */
    private int running = 0;

    /** シングルトンのための get メソッド． */
    public static synchronized ApplicationStateMonitor getInstance() {
        // Creates the instance lazily; the method lock stops two first callers from each making
        // their own.
        if (instance == null) {
            instance = new ApplicationStateMonitor();
        }
        return instance;
    }

    /**
     * このアプリの状態を返します
     */
    public ApplicationState getState() {
        return mState;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d(TAG, String.format("%s: %s", "onActivityCreated", activity.getLocalClassName()));
        ++alive;
        stateLog();
    }

    /** ユーザの可視範囲に入った場合に呼び出されます．
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, String.format("%s: %s", "onActivityStarted", activity.getLocalClassName()));
        ++running;
        // When activity A opens B, Android starts B before stopping A, so running goes 1, 2, then
        // back to 1. The state becomes FOREGROUND at 2 and stays so, and only a rise from 0 to 1
        // marks a return from the background.
        if (running==1){
            // 非表示状態からの復帰
            mState = ApplicationState.RETURNED_TO_FOREGROUND;
        } else if (running>1) {
            // 非表示状態からの復帰後，2回目以降の表示
            mState = ApplicationState.FOREGROUND;
        }

        stateLog();
    }

    /** 再開されると，呼び出されます． */
    @Override
    public void onActivityResumed(Activity activity) {
    }

    /** 一時停止されると，呼び出されます． */
    @Override
    public void onActivityPaused(Activity activity) {
    }

    /** ユーザの可視範囲外の場合に呼び出されます． */
    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, String.format("%s: %s", "onActivityStopped", activity.getLocalClassName()));
        --running;
        if (running==0){
            // 非表示状態へ遷移
            mState = ApplicationState.BACKGROUND;
        }
        stateLog();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, String.format("%s: %s", "onActivityDestroyed", activity.getLocalClassName()));
        --alive;
        if (alive==0){
            // アプリ終了状態へ遷移
            mState = ApplicationState.NO_ACTIVITY;
        }
        stateLog();
    }

    private void stateLog(){
        Log.d(TAG, String.format("state: %s, alive: %s, running: %s", mState, alive, running) );
    }



}
