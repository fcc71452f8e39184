/*
 * Holds one geofence's request id and its last entered or exited state, and converts itself to and
 * from a Base64 string of Java serialization so it can be stored as a preference value. A new
 * model starts as EXIT.
 */
package jp.co.evsavia.members;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ジオフェンス1つ分の状態です．プリファレンスへは Base64 文字列で保存します．
 */
public class GeofenceModel implements Serializable {

    /**
     * Fixed so that saved strings still deserialize after compatible class changes; an
     * incompatible change fails with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** 侵入・脱出 */
    public enum State {
        ENTER,
        EXIT
    }

    private final String requestId;
    private State state = State.EXIT;

    public GeofenceModel(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        // NO_WRAP keeps the output on one line, and deserialize decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static GeofenceModel deserialize(String serialized) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)))) {
            // Throws ClassCastException if the stream holds some other serialized object.
            return (GeofenceModel) in.readObject();
        }
    }
}
