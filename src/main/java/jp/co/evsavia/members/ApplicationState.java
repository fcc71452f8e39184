package jp.co.evsavia.members;

/**
 * アプリケーションの状態です．
 */
public enum ApplicationState {
    /** アクティビティが1つも生きていない */
    NO_ACTIVITY,
    /** 非表示状態から表示状態へ復帰した */
    RETURNED_TO_FOREGROUND,
    /** 表示中 */
    FOREGROUND,
    /** 非表示中 */
    BACKGROUND
}
