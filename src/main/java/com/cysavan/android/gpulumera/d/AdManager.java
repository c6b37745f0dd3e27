package com.cysavan.android.gpulumera.d;

import android.app.Activity;
import android.content.Context;

import com.cysavan.android.gpulumera.auth.OfferwallUser;
import com.cysavan.android.gpulumera.common.CameraAppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offerwall user and the filter store, as the filter screens reach them. Only what the filter
 * list calls is here: loadUser gives the signed-in user (the one in memory, else the one saved
 * under "offerwall_user"); openStore belongs to the store screen, which is not in this build yet.
 */
public class AdManager {

    public OfferwallUser loadUser(Context context) {
        OfferwallUser user = OfferwallUser.Companion.getInstance();
        if (user != null) {
            return user;
        }
        String saved = context.getSharedPreferences(CameraAppState.PREF_NAME, Context.MODE_PRIVATE).getString("offerwall_user", null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            JSONArray filters = json.optJSONArray("filters");
            return OfferwallUser.Companion.login(json.getString("uid"), json.optString("token", null), json.optString("name"),
                    json.optString("email"), json.optInt("gender"), json.optInt("year"), json.optInt("reward"),
                    json.optBoolean("terms"), filters != null ? filters : new JSONArray());
        } catch (JSONException e) {
            return null;
        }
    }

    public void openStore(Activity activity) {
    }
}
