package com.cysavan.android.gpulumera.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import com.cysavan.android.gpulumera.e.ThumbnailItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;

/**
 * The apps the share sheet offers: the installed apps that take an image by ACTION_SEND, the
 * well-known ones first in a fixed order, then the SMS app, then "..." for the system chooser.
 * The last list is kept until release.
 */
public class ShareAppManager {

    /** "..." stands for the system chooser, with no target package. */
    public static final String MORE = "...";

    /**
     * Handlers that are installed but not listed here never get a row of their own; only the SMS
     * app and MORE are added on top.
     */
    private static final List<String> ORDER = Arrays.asList(
            "com.instagram.android", "com.facebook.katana", "com.facebook.orca", "com.whatsapp",
            "com.twitter.android", "com.pinterest", "com.tumblr", "jp.naver.line.android",
            "com.tencent.mm", "com.tencent.minihd.qq", "com.google.android.apps.plus");
    /** Korean users see the Kakao apps first. */
    private static final List<String> KOREAN_FIRST = Arrays.asList("com.kakao.talk", "com.kakao.story");

    private static ShareAppManager instance;

    private ArrayList<ThumbnailItem> cachedApps;
    private String smsPackageName;

    public static synchronized ShareAppManager getInstance() {
        if (instance == null) {
            instance = new ShareAppManager();
        }
        return instance;
    }

    public ArrayList<ThumbnailItem> getCachedApps() {
        return cachedApps;
    }

    public String getSmsPackageName() {
        return smsPackageName;
    }

    /** Emits the share targets once and keeps them as the cached list. */
    public Observable<ArrayList<ThumbnailItem>> loadApps(final Context context, final boolean korean) {
        return Observable.fromCallable(() -> {
            // Nothing is queried until the Observable is subscribed, and each subscription queries
            // again and replaces the cached list.
            ArrayList<ThumbnailItem> apps = queryApps(context, korean);
            cachedApps = apps;
            return apps;
        });
    }

    private ArrayList<ThumbnailItem> queryApps(Context context, boolean korean) {
        PackageManager pm = context.getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        List<ResolveInfo> infos = pm.queryIntentActivities(send, 0);
        ArrayList<String> installed = new ArrayList<>();
        for (ResolveInfo info : infos) {
            // A package with several matching activities is listed once.
            if (info.activityInfo != null && !installed.contains(info.activityInfo.packageName)) {
                installed.add(info.activityInfo.packageName);
            }
        }
        smsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> order = new ArrayList<>(ORDER);
        // With korean set the KOREAN_FIRST packages come before the fixed order; otherwise they
        // come after its last entry.
        if (korean) {
            order.addAll(0, KOREAN_FIRST);
        } else {
            order.addAll(KOREAN_FIRST);
        }
        for (String name : order) {
            if (installed.contains(name)) {
                names.add(name);
            }
        }
        // The SMS app is added even if it did not answer the image query, but not a second time if
        // it is already in the list; a null default SMS package adds nothing.
        if (smsPackageName != null && !names.contains(smsPackageName)) {
            names.add(smsPackageName);
        }
        // MORE is always the last row and is never given an icon.
        names.add(MORE);

        ArrayList<ThumbnailItem> apps = new ArrayList<>();
        for (String name : names) {
            ThumbnailItem item = new ThumbnailItem();
            item.setName(name);
            if (!MORE.equals(name)) {
                try {
                    item.setDrawable(pm.getApplicationIcon(name));
                } catch (PackageManager.NameNotFoundException e) {
                    // the row falls back to its bundled icon
                }
            }
            apps.add(item);
        }
        return apps;
    }

    /** Drops the cached list and its icons. */
    public void release() {
        // Icons are cleared before the list is dropped, so items still held elsewhere lose their
        // drawables too.
        if (cachedApps != null) {
            for (ThumbnailItem item : cachedApps) {
                item.clearDrawable();
            }
            cachedApps = null;
        }
    }
}
