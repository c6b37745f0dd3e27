/*
 * Loads the home screen's content off the main thread and delivers it on the main thread through
 * RxJava. Feature rows come from a JSON list of ids. The list is taken from shared preferences or
 * a bundled asset, each id is matched against the feature XML, and every row is paired with a
 * section header read from the section XML. Ad slots come from a JSON object keyed by place name.
 * The settings writers store booleans in the SharedPreferences they are given, and a contact-mail
 * intent is built on demand. Every stream works only once subscribed, and any exception thrown
 * inside reaches the subscriber as onError.
 */
package com.cysavan.android.gpulumera.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdItem;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.home.item.BaseHomeItem;
import com.cysavan.android.gpulumera.home.item.FeatureItem;
import com.cysavan.android.gpulumera.home.item.SectionItem;
import com.elvaren.base.util.AssetReader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HomeRepository {
    /**
     * Preferences named by CameraAppState.PREFERENCE_NAME, read for the feature and ad JSON; the
     * save methods write to their own parameter instead of this field.
     */
    private SharedPreferences preferences;

    public HomeRepository(Context context) {
        preferences = context.getSharedPreferences(CameraAppState.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Nothing is read until subscription. Rows arrive in the order of the JSON array, one onNext
     * per id that resolves to a row.
     */
    public Observable<BaseHomeItem> loadFeatureItems(Context context) {
        return Observable.create((ObservableOnSubscribe<BaseHomeItem>) emitter -> {
            emitFeatureItems(context, emitter);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void emitFeatureItems(Context context, ObservableEmitter emitter) throws Exception {
        final XmlAttributeReader reader = new XmlAttributeReader(context);
        // The header is looked up once and shared by every FeatureItem built below.
        SectionItem section = findSection(context, reader, "SECTION_FEATURE");

        // A stored list overrides the bundled feature.json; a missing or empty stored value falls
        // back to the asset.
        String json = preferences.getString("pref_home_feature", "");
        if (json == null || json.isEmpty()) {
            json = AssetReader.readAsset(context, "feature.json");
        }
        if (json != null && !json.isEmpty()) {
            JSONObject jsonObject = new JSONObject(json);

            // An absent or null items field yields no rows, but the stream still completes below.
            if (!jsonObject.isNull("items")) {
                JSONArray jsonArray = jsonObject.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {
                    String id = jsonArray.getString(i);
                    // Empty ids are skipped. A non-empty id with no match in the feature XML makes
                    // findFeatureItem return null, and that id is skipped as well.
                    if (id != null && !id.isEmpty()) {
                        // Each lookup opens the feature XML again and walks it from the start, so
                        // the cost grows with the number of ids times the number of item tags.
                        BaseHomeItem item = findFeatureItem(context, section, reader, id);
                        if (item != null) {
                            emitter.onNext(item);
                        }
                    }
                }
            }

            // Signalled after the last id is processed, so subscribers can treat completion as the
            // end of the list.
            emitter.onComplete();

        }
    }

    /**
     * Scans the start tags of home_section for a section whose id attribute equals the given id,
     * and builds the header from its title, subtitle, more and clickable attributes; returns null
     * if the document ends first.
     */
    @Nullable
    private SectionItem findSection(Context context, XmlAttributeReader reader, final String id) throws IOException, XmlPullParserException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.home_section);

        for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlResourceParser.START_TAG:
                    switch (parser.getName()) {
                        case "section":
                            String itemId = reader.readAttribute(parser, "id");

                            // The first matching section wins; later sections with the same id are
                            // never read.
                            if (itemId.equals(id)) {
                                String title = reader.readResourceString(parser, "title");
                                String subtitle = reader.readResourceString(parser, "subtitle");
                                String more = reader.readResourceString(parser, "more");
                                boolean clickable = reader.readBooleanAttribute(parser, "clickable");

                                return new SectionItem(itemId, title, subtitle, more, clickable);
                            }
                            break;
                    }
                    break;
            }
        }

        return null;
    }

    /**
     * Returns a row built from the first item tag in home_feature whose id matches. Only a
     * SECTION_FEATURE header produces a row; for any other section id a match leaves item null,
     * the scan goes on, and the method returns null.
     */
    @Nullable
    private BaseHomeItem findFeatureItem(Context context, SectionItem sectionItem, XmlAttributeReader reader, final String id) throws IOException, XmlPullParserException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.home_feature);

        for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlResourceParser.START_TAG:
                    switch (parser.getName()) {
                        case "item":
                            String itemId = reader.readAttribute(parser, "id");

                            if (itemId.equals(id)) {
                                BaseHomeItem item = null;

                                switch (sectionItem.getId()) {
                                    case "SECTION_FEATURE": {
                                        item = new FeatureItem(sectionItem, itemId);
                                        String title = reader.readResourceString(parser, "title");
                                        String subtitle = reader.readResourceString(parser, "subtitle");
                                        // Gives -1 when the image attribute is missing or empty,
                                        // and 0 when no drawable has that name, since
                                        // getIdentifier returns 0 for unknown names.
                                        int imageRes = reader.readDrawableId(parser, "image");

                                        item.setTitle(title);
                                        item.setSubtitle(subtitle);
                                        item.setImageRes(imageRes);
                                        break;
                                    }
                                }

                                if (item != null) {
                                    return item;
                                }
                            }
                            break;
                    }
                    break;
            }
        }

        return null;
    }

    /**
     * Emits one AdItem per requested place that has a key in the ad JSON, in the order the places
     * are passed. A place listed twice is emitted twice, and places with no key are skipped.
     */
    public Observable<AdItem> loadAdItems(Context context, final String... ads) {
        return Observable.create((ObservableOnSubscribe<AdItem>) emitter -> {
            emitAdItems(context, ads, emitter);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void emitAdItems(Context context, final String[] ads, ObservableEmitter emitter) throws Exception {
        // The asset is read on every call, even when a stored ad_data string leaves it unused,
        // because it serves as the getString default.
        String defaultJson = AssetReader.readAsset(context, "default_ad.json");
        String json = preferences.getString("ad_data", defaultJson);
        JSONObject jsonObject = new JSONObject(json);

        for (String place : ads) {
            if (jsonObject.has(place)) {
                JSONObject adNode = jsonObject.getJSONObject(place);
                if (adNode != null) {
                    // A place object lacking an int type or a string id throws, which ends the
                    // stream with onError and drops any later places.
                    int type = adNode.getInt("type");
                    String adId = adNode.getString("id");

                    emitter.onNext(new AdItem(place, type, adId));
                }
            }
        }

        emitter.onComplete();
    }

    /**
     * Works on the io scheduler against the preferences passed in, not the repository's own field,
     * and emits on the main thread.
     */
    public Single<Boolean> savePreviewPicture(boolean checked, SharedPreferences preferences) {
        return Single.<Boolean>create(emitter -> writePreviewPicture(checked, preferences, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Stores and emits the inverse of the checked state.
    private static void writePreviewPicture(boolean checked, SharedPreferences preferences, SingleEmitter<Boolean> emitter) throws Exception {
        // Example: checked true stores and emits false under isPreviewPicture2.
        boolean isEnable = !checked;

        // With null preferences nothing is stored, yet the value is still emitted.
        if (preferences != null) {
            // apply writes asynchronously, so success is signalled before the value reaches disk.
            preferences.edit().putBoolean("isPreviewPicture2", isEnable).apply();
        }

        emitter.onSuccess(isEnable);
    }

    /**
     * Unlike savePreviewPicture, the flag is stored and emitted unchanged under isStartAtCamera;
     * null preferences skip the write but still emit.
     */
    public Single<Boolean> saveStartAtCamera(boolean checked, SharedPreferences preferences) {
        return Single.<Boolean>create(emitter -> writeStartAtCamera(preferences, checked, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void writeStartAtCamera(SharedPreferences preferences, final boolean checked, SingleEmitter<Boolean> emitter) throws Exception {
        if (preferences != null) {
            preferences.edit().putBoolean("isStartAtCamera", checked).apply();
        }

        emitter.onSuccess(checked);
    }

    /**
     * Only builds the intent; starting it is left to the subscriber.
     */
    public Single<Intent> composeContactEmail() {
        return Single.<Intent>create(emitter -> emitContactEmail(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void emitContactEmail(SingleEmitter<Intent> emitter) throws Exception {
        // ACTION_SENDTO with a bare mailto: URI limits resolution to email apps, while the extras
        // prefill the recipient, the subject and a blank form body.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"ads@contact.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Candy Camera Advertising Inquiry");
        i.putExtra(Intent.EXTRA_TEXT, "Name : " +
                "\nEmail Address : " +
                "\nCompany Name : " +
                "\nSubject : " +
                "\nMessage : ");

        emitter.onSuccess(i);
    }

    /**
     * Non-static helper bound to one Context. Each read swallows exceptions and returns a fallback
     * (null, -1 or false), so a malformed attribute does not fail the stream.
     */
    private class XmlAttributeReader {
        private Context context;

        XmlAttributeReader(Context context) {
            this.context = context;
        }

        private String readAttribute(XmlPullParser parser, String name) {
            String value = null;

            try {
                // Null when the tag has no attribute of that name.
                value = parser.getAttributeValue(null, name);
            } catch (Exception ignored) {
            }

            return value;
        }

        /**
         * Treats the attribute value as the name of a string resource, not as literal text:
         * title="home_title" resolves R.string.home_title. A missing, empty or unknown name gives
         * null.
         */
        private String readResourceString(XmlPullParser parser, String name) {
            String res = null;

            try {
                String str = parser.getAttributeValue(null, name);
                if (str != null && !str.isEmpty()) {
                    res = resolveStringResource(str);
                }
            } catch (Exception ignored) {
            }

            return res;
        }

        private int readDrawableId(XmlPullParser parser, String name) {
            int value = -1;

            try {
                String str = parser.getAttributeValue(null, name);
                if (str != null && !str.isEmpty()) {
                    value = resolveDrawableResource(str);
                }
            } catch (Exception ignored) {
            }

            return value;
        }

        /**
         * Only a case-insensitive "true" yields true; any other value, or no attribute, yields
         * false.
         */
        private boolean readBooleanAttribute(XmlPullParser parser, String name) {
            boolean b = false;

            try {
                String str = parser.getAttributeValue(null, name);
                if (str != null && !str.isEmpty()) {
                    b = Boolean.parseBoolean(parser.getAttributeValue(null, name));
                }
            } catch (Exception ignored) {
            }

            return b;
        }

        private String resolveStringResource(String name) {
            if (name == null) {
                return null;
            }

            String value = null;
            try {
                // An unknown name gives id 0, and getString(0) throws; the catch turns that into
                // null.
                int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                value = context.getString(id);
            } catch (Exception ignored) {
            }

            return value;
        }

        private int resolveDrawableResource(String name) {
            if (name == null) {
                return -1;
            }

            int value = -1;
            try {
                // getIdentifier returns 0, not -1, for an unknown name, so callers see -1 only
                // when no name was given.
                value = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            } catch (Exception ignored) {
            }

            return value;
        }
    }
}
