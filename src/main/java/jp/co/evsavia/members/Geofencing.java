/*
 * Keeps a process-wide registry of geofence request ids and their ENTER/EXIT state, backed by a
 * private SharedPreferences file. The singleton loads every stored entry when the class is first
 * used. add writes each new model to preferences at once, and clear empties both the map and the
 * file. setState changes only the in-memory model, so after a restart each state is whatever add
 * last saved.
 */
package jp.co.evsavia.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ジオフェンスを管理するクラス
 */
public class Geofencing {
    private static final String TAG = Geofencing.class.getSimpleName();
    /**
     * Created eagerly when the class loads, which requires MyApplication.getInstance() to already
     * return a usable context.
     */
    private static final Geofencing instance = new Geofencing();
    public static final String SHARED_PREFERENCES_NAME = "geofencing";
    private SharedPreferences prefs;
    private HashMap<String, GeofenceModel> geofences = new HashMap<String, GeofenceModel>();

    // シングルトンインスタンスを取得
    public static Geofencing getInstance() {
        return instance;
    }

    private Geofencing() {
        prefs = MyApplication.getInstance().getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            // Load failures are logged and leave the map holding whatever entries were read before
            // the error.
            loadAll();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-adding an existing key replaces its model with a fresh one, which drops its current
     * state.
     */
    public void add(String key) {
        GeofenceModel model = new GeofenceModel(key);
        this.geofences.put(key, model);
        try {
            this.save(model);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void add(Geofence geofence) {
        this.add(geofence.getRequestId());
    }

    public void addAll(List<Geofence> geofences) {
        for (Geofence geofence : geofences) {
            this.add(geofence);
        }
    }

    // 保持しているジオフェンスのリストを削除
    public void clear() {
        this.geofences.clear();
        this.prefs.edit().clear().commit();
    }

    public void setState(String key, GeofenceModel.State state) {
        // The key must have been added or loaded first.
        GeofenceModel model = this.geofences.get(key);
        model.setState(state);
    }

    // 侵入中のジオフェンスが1つでもあれば、trueを返す
    public boolean isEntering() {
        for (GeofenceModel model : this.geofences.values()) {
            // Stops at the first ENTER found; an empty map gives false.
            if (model.getState() == GeofenceModel.State.ENTER) {
                Log.d(TAG, String.format("isEntering: ショップID: %s, %s", model.getRequestId(), model.getState()));
                return true;
            }
        }
        return false;
    }

    private void save(GeofenceModel model) throws IOException {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(model.getRequestId(), model.serialize());
        editor.commit();
    }

    private void loadAll() throws IOException, ClassNotFoundException {
        Map<String, ?> items = this.prefs.getAll();

        // Each preference value holds one serialized model, and the model's own request id, not
        // the preference key, becomes the map key.
        for (Object serialized : items.values()) {
            GeofenceModel model = GeofenceModel.deserialize(serialized.toString());
            this.geofences.put(model.getRequestId(), model);
        }
    }
}
