/*
 * Keeps, for each beacon ID, the last visit time in SharedPreferences, keyed by the ID as a
 * decimal string. save writes the time as text, and load reads and parses it back. load throws
 * when the key is absent, so callers check exists first. checkElapsed measures whole seconds since
 * the stored time. Two instances are equal when their beacon IDs match, whatever their times.
 */
package jp.co.evsavia.members;

import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitPointLastInfo {

    private int beaconId;
    private Date visitedDatetime;
    private SharedPreferences pref;

    /**
     * インスタンスを生成する
     * @param pref 対象のプリファレンス
     * @param beaconId 設置箇所ID（ビーコンID）
     * @param visitedDatetime 終端日時
     */
    public VisitPointLastInfo(SharedPreferences pref, int beaconId, Date visitedDatetime) {
        this.pref = pref;
        this.beaconId = beaconId;
        this.visitedDatetime = visitedDatetime;
    }

    /**
     * 自身のインスタンスを保存する
     */
    public void save(){
        SharedPreferences.Editor editor = this.pref.edit();

        // 終端時間をプリファレンスに保存
        String saveDatetime = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", this.visitedDatetime);
        // Beacon 12 is stored under key "12"; saving again for the same ID overwrites the earlier
        // time.
        editor.putString(Integer.toString(this.beaconId), saveDatetime);

        // apply writes to disk asynchronously, but a following load through the same preferences
        // already sees the value.
        editor.apply();
    }

    /**
     * 自身のインスタンスを生成する
     * @param pref 対象のプリファレンス
     * @param beaconId 設置箇所ID（ビーコンID）
     * @return 生成したインスタンス
     */
    public static VisitPointLastInfo load(SharedPreferences pref, int beaconId) throws ParseException {

        // 設置箇所IDをキーにプリファレンスから保存した終端日時を取得する
        String saveDatetime = pref.getString(Integer.toString(beaconId), "");

        // プリファレンスのデータが無い場合は例外を投げる
        if(saveDatetime.isEmpty()){
            // Absence is reported as an unchecked IllegalArgumentException, separate from the
            // declared ParseException for malformed text.
            throw new IllegalArgumentException("データが保存されていません: " + Integer.toString(beaconId) );
        }

        // プリファレンスに保存した終端時間をDate型に変換
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only whole seconds are stored, so a loaded time can be up to a second earlier than the
        // one saved.
        return new VisitPointLastInfo(pref, beaconId, format.parse(saveDatetime));
    }
    
    public static boolean exists(SharedPreferences pref, int beaconId) {
        String saveDatetime = pref.getString(Integer.toString(beaconId), "");
        return !saveDatetime.isEmpty();
    }

    /**
     * 終端日時から指定秒数以上経過しているか判定する
     * @param intervalLimit 経過秒数
     */
    public boolean checkElapsed(int intervalLimit) {
        long prevTimeMillis = this.getVisitedDatetime().getTime();
        long currentTimeMillis = new Date().getTime();
        long intervalMillis = currentTimeMillis - prevTimeMillis;
        // Integer division truncates: 299999 ms gives 299 s, which does not meet a limit of 300.
        long intervalSeconds = intervalMillis / 1000L;
        return intervalSeconds >= intervalLimit;
    }

    /*******************************************************************************

     ********** アクセサ **********

     *******************************************************************************/
    /**
     * ビーコンIDを設定します。
     * @param beaconId ビーコンID
     */
    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    /**
     * ビーコンIDを取得します。
     */
    public int getBeaconId() {
        return beaconId;
    }

    /**
     * 終端日時を設定します。
     * @param visitedDatetime 終端日時
     */
    public void setVisitedDatetime(Date visitedDatetime) {
        this.visitedDatetime = visitedDatetime;
    }

    /**
     * 終端日時を取得します。
     * @return Date 終端日時
     */
    public Date getVisitedDatetime() {
        return visitedDatetime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ( !(o instanceof VisitPointLastInfo) ) return false;

        VisitPointLastInfo other = (VisitPointLastInfo) o;
        // Visit time is ignored, so a set holds at most one entry per beacon.
        return this.getBeaconId() == other.getBeaconId();
    }

    @Override
    public int hashCode() {
        return this.getBeaconId();
    }
}
