/*
 * Models one iBeacon sighting. decode parses a raw advertisement into UUID, major, minor and Tx
 * power, then derives an estimated distance and a proximity band from the Tx power and the
 * received signal strength. create wraps decode and also stores the RSSI, which decode alone
 * leaves at 0. equals treats UUID plus major plus minor as identity, so repeated sightings of one
 * beacon compare equal. The detection time is set when the object is built and can be replaced.
 */
package jp.co.evsavia.members;

import java.util.Date;

/**
 * Beaconを表すクラスです.
 */
public class Beacon {
    private static final String TAG = "Beacon";

    /** 近さ. */
    public enum Proximity {
        IMMEDIATE,
        NEAR,
        FAR,
        UNKNOWN
    }

    private String mProximityUUID;
    private int mMajor;
    private int mMinor;
    private int mRssi;

    /** 検出日時. */
    private Date mDetectedDatetime = new Date();

    private int mTxPower;
    private double mAccuracy;
    private Proximity mProximity;

    public Beacon(String proximityUUID, int major, int minor) {
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
    }

    public static Beacon create(int rssi, byte[] advData) {
        Beacon beacon = decode(rssi, advData);
        // decode uses rssi to compute accuracy but does not store it, so the field is set here
        // afterwards.
        beacon.mRssi = rssi;
        return beacon;
    }

    /** UUID, Major, Minor が一致すれば同じBeaconとみなします. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Beacon)) return false;

        Beacon other = (Beacon) o;
        return (this.mProximityUUID.equals(other.getProximityUUID())
                && this.mMajor == other.getMajor()
                && this.mMinor == other.getMinor());
    }

    /** UUIDが null の場合は 0 として扱います. */
    @Override
    public int hashCode() {
        int result = 0;
        if (mProximityUUID != null)
            result = mProximityUUID.hashCode();

        result ^= mMinor;
        result ^= mMinor;
        return result;
    }

    /**
     * iBeacon のアドバタイズデータを Beacon へ変換します．
     * <pre>
     *   5,6: Company Identifier: 0x4C 0x00
     *   7,8: 0x02 0x15
     *   9-24: UUID
     *   25,26: Major
     *   27,28: Minor
     *   29: Tx_power
     * </pre>
     *
     * @param rssi    受信強度
     * @param advData adv データ
     * @return Beacon
     */
    public static Beacon decode(int rssi, byte[] advData) {
        // Rejects arrays of 30 bytes or fewer, and any whose bytes 5 to 8 differ from the fixed
        // company ID and iBeacon type; the unchecked exception goes to the caller.
        if (advData.length <= 30
                || advData[5] != 0x4C
                || advData[6] != 0
                || advData[7] != 0x02
                || advData[8] != 0x15
                ) {
            throw new BeaconDecodeException("decode error");
        }

        // UUID は index=9 から取得
        String proximityUUID = intToHex(bytesToInt(advData[9])) + intToHex(bytesToInt(advData[10])) + intToHex(bytesToInt(advData[11])) + intToHex(bytesToInt(advData[12]))
                + "-" + intToHex(bytesToInt(advData[13])) + intToHex(bytesToInt(advData[14])) + "-" + intToHex(bytesToInt(advData[15])) + intToHex(bytesToInt(advData[16]))
                + "-" + intToHex(bytesToInt(advData[17])) + intToHex(bytesToInt(advData[18])) + "-" + intToHex(bytesToInt(advData[19])) + intToHex(bytesToInt(advData[20]))
                + intToHex(bytesToInt(advData[21])) + intToHex(bytesToInt(advData[22])) + intToHex(bytesToInt(advData[23])) + intToHex(bytesToInt(advData[24]));
        // Major and minor are big-endian unsigned 16-bit values, e.g. bytes 0x01 0x02 give 1 * 256
        // + 2 = 258.
        int major = bytesToInt(advData[25])* 256 + bytesToInt(advData[26]);
        int minor = bytesToInt(advData[27])* 256 + bytesToInt(advData[28]);
        // Kept as the signed byte, unlike the fields above, so a Tx power byte of 0xC5 reads as
        // -59 dBm.
        int txPower = advData[29];

        double accuracy = calculateAccuracy(txPower, rssi);
        Proximity proximity = calculateProximity(accuracy);

        Beacon beacon = new Beacon(proximityUUID, major, minor);
        beacon.mTxPower = txPower;
        beacon.mAccuracy = accuracy;
        beacon.mProximity = proximity;

        return beacon;
    }

    /**
     * 強度から距離（精度）を算出
     *
     * @param txPower 1mの距離の受信強度
     * @param rssi    受信強度
     * @return 距離
     */
    private static double calculateAccuracy(int txPower, int rssi) {
        if (rssi == 0) {
            return -1.0;  //距離不明
        }

        // Raises 12 to (rssi / txPower) * 1.5 and divides by 12^1.5, so a reading equal to the Tx
        // power gives 1.0. With txPower -59, rssi -59 gives 1.0 and rssi -118 gives 12^1.5, about
        // 41.6.
        double ratio = rssi * 1.0 / txPower;

        double n = 1.5;   // 環境係数
        double r = 12;
        return Math.pow(r, ratio * n) / Math.pow(r, n);
    }

    /**
     * 距離により近さを判断する
     * 即時(immediate)：距離0.5m未満
     * 近し(near)   ：距離4m以下
     * 遠し(far)    ：上記以外
     *
     * @param accuracy 距離
     * @return 近さ
     */
    private static Proximity calculateProximity(double accuracy) {
        // The -1.0 returned for a zero RSSI maps here to UNKNOWN; the worked values 1.0 and 41.6
        // fall in NEAR and FAR.
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        }

        if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        } else if(accuracy <= 4) {
            return Proximity.NEAR;
        } else {
            return Proximity.FAR;
        }
    }

    /**
     * 距離推定.
     */
    public double calculateDistance() {
        // Uses a separate 20 dB-per-decade model on the stored RSSI, independent of the accuracy
        // computed in decode, so the two estimates can differ.
        return calculateDistance(mTxPower, mRssi);
    }

    /**
     * 送信強度と受信強度の差を距離に変換 (例 : 70dBm -> 50dBm の取得で，
     * 距離は 10^((70 - 50)/20) =  10[m])
     */
    private static double calculateDistance(int ownTxPower, int peerRssi) {
        return (Math.pow(10, ((double) ownTxPower - peerRssi) / 20.0));
    }

    private static String intToHex(int n) {
        char[] ch = new char[2];
        // Emits the high nibble, then the low one, as two uppercase hex digits, so 5 becomes "05"
        // and UUID groups keep a fixed width.
        ch[0] = Character.forDigit((n >> 4) & 0x0F, 16);
        ch[1] = Character.forDigit((n & 0x0F), 16);
        return new String(ch).toUpperCase();
    }

    private static int bytesToInt(byte b) {
        // Masks off sign extension so a byte such as 0xFF reads as 255 instead of -1.
        return b & 0xFF;
    }

    public static class BeaconDecodeException extends RuntimeException{
        public BeaconDecodeException() {
        }

        public BeaconDecodeException(String detailMessage) {
            super(detailMessage);
        }

        public BeaconDecodeException(Throwable throwable) {
            super(throwable);
        }
    }

    public int getMinor() {
        return mMinor;
    }

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int mRssi) {
        this.mRssi = mRssi;
    }

    public int getTxPower() {
        return mTxPower;
    }

    public void setTxPower(int mTxPower) {
        this.mTxPower = mTxPower;
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public Proximity getProximity() {
        return mProximity;
    }

    public Date getDetectedDatetime() {
        return mDetectedDatetime;
    }

    public void setDetectedDatetime(Date mTime) {
        this.mDetectedDatetime = mTime;
    }

}
