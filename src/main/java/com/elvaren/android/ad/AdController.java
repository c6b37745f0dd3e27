package com.elvaren.android.ad;

import android.content.Context;
import android.os.CountDownTimer;

import com.elvaren.base.util.AssetReader;

import org.json.JSONObject;

/**
 * Runs the GIF ad box: loads its house ads from the asset ad_gif.json and, while its timer runs,
 * moves to the next ad every few seconds and tells the listener.
 */
public class AdController {
    private static final long ROTATE_MS = 5000;

    public interface Listener {
        void onAdChanged(AdItem item);
    }

    private static AdController instance;

    private Listener listener;
    private boolean gifUpdateNeeded;
    private CountDownTimer timer;

    private AdController() {
    }

    public static synchronized AdController getInstance() {
        if (instance == null) {
            instance = new AdController();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Set when a newer ad config is out, so the ads and their icons are read again. */
    public void setGifUpdateNeeded(boolean gifUpdateNeeded) {
        this.gifUpdateNeeded = gifUpdateNeeded;
    }

    public boolean isGifUpdateNeeded() {
        return gifUpdateNeeded;
    }

    public String getAdName() {
        return AdManager.getInstance().getAdName();
    }

    /** Reads the ads unless they are in and up to date. */
    public void load(Context context) {
        if (!AdManager.getInstance().getItems().isEmpty() && !gifUpdateNeeded) {
            return;
        }
        try {
            AdManager.getInstance().load(context, new JSONObject(AssetReader.readAsset(context, "ad_gif.json")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The rotation timer; start() it to begin. Each round shows the next ad. */
    public CountDownTimer getTimer() {
        if (timer == null) {
            timer = new CountDownTimer(ROTATE_MS, ROTATE_MS) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    AdItem item = AdManager.getInstance().next();
                    if (listener != null && item != null) {
                        listener.onAdChanged(item);
                    }
                    start();
                }
            };
        }
        return timer;
    }
}
