/*
 * Reads sticker definitions from two JSON assets on an io thread and builds one shared static list
 * on the main thread, which getStickers exposes. loadStickers fills the list once, in this order:
 * entries for packs that are not installed, then default stickers, then the items of each pack
 * treated as present. While it does so it records where the defaults begin and which of the three
 * numbered packs are enabled. reloadPack later replaces one entry with the items of a newly
 * available pack and reports progress through PackListener. The list, the flags and the default
 * index are static, so every caller shares them; clear empties the list so that the next
 * loadStickers rebuilds it.
 */
package com.elvaren.android.sticker.loader;

import android.content.Context;

import com.elvaren.android.sticker.model.AppSticker;
import com.elvaren.android.sticker.model.DefaultSticker;
import com.elvaren.android.sticker.model.Sticker;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.util.AssetReader;
import com.elvaren.base.util.Log2.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerLoader {

    /**
     * Asset that the second pass of loadStickers reads default stickers from.
     */
    private static String defaultConfigFile = "sticker_default.json";
    public static String basePath = "";
    /**
     * Shared list filled by both loaders; it stays null until the first subscription creates it in
     * onSubscribe, and it is appended to and trimmed in observer callbacks on the main thread.
     */
    private static ArrayList<Sticker> stickers;

    /**
     * Position in stickers of the first DefaultSticker, or -1 before one is added. It is written
     * only while negative, so it keeps its first value across reloads and clear unless
     * setFirstDefaultIndex resets it.
     */
    private static int firstDefaultIndex = -1;

    /**
     * Chosen by the last character of a pack's package name ("1", "2" or "3"). loadStickers sets
     * them from the install check, and reloadPack only ever sets them to true.
     */
    private static boolean pack1Enabled, pack2Enabled, pack3Enabled;


    /**
     * Items are emitted on an io thread and appended on the main thread, and then
     * callback.onComplete2 runs. An exception thrown while reading or parsing, such as a
     * JSONException for a missing key, reaches onError and becomes callback.onError2 with its
     * message. callback may be null.
     */
    public static void loadStickers(final Context context, final LoadCallback callback) {
        Observable.create(new ObservableOnSubscribe<Sticker>() {
            @Override
            public void subscribe(ObservableEmitter<Sticker> emitter) throws Exception {

                // 이전에 저장 된게 있다.
                if (stickers != null && stickers.size() > 0) {
                    // A non-empty cached list skips all parsing, and the callback still gets
                    // onComplete2; clear() is what forces a fresh load.
                    emitter.onComplete();
                    return;
                }


                String fileName = "sticker_app.json";
                // This object is parsed once and read again in the third pass. getJSONArray throws
                // when "list" is missing instead of returning null, so the null checks never catch
                // that case.
                JSONObject jsonObject = new JSONObject(AssetReader.readAssetString(context, fileName));
                if (jsonObject.length() > 0) {
                    int version = jsonObject.getInt("version");
                    JSONArray array = jsonObject.getJSONArray("list");
                    if (array != null) {
                        for (int a = 0; a < array.length(); a++) {
                            JSONObject stickerObject = array.getJSONObject(a);
                            if (stickerObject != null) {
                                String packageName = stickerObject.getString("packageName");
                                // First pass: while useAppPackage is false, an AppSticker is
                                // emitted only for a pack whose package is not installed; while it
                                // is true, this pass emits nothing.
                                boolean stickerExist = AssetReader.isPackageInstalled(packageName, context);
                                // 사용 앱 패키지일 경우 skip
                                if (!useAppPackage && !stickerExist) {
                                    AppSticker appSticker = new AppSticker();
                                    appSticker.setId(stickerObject.getString("id"));
                                    appSticker.setSize(stickerObject.getInt("size"));
                                    appSticker.setPackageName(packageName);
                                    emitter.onNext(appSticker);
                                }
                            }
                        }
                    }
                }


                // defaultConfig 를 불러온다.
                JSONObject jsonObject2 = new JSONObject(AssetReader.readAssetString(context, defaultConfigFile));
                // Second pass: every default entry becomes a DefaultSticker that follows all the
                // AppStickers, so firstDefaultIndex ends up equal to their count. Example: two
                // uninstalled packs put AppStickers at 0 and 1, and the first default at 2.
                if (jsonObject2.length() > 0) {
                    int version = jsonObject2.getInt("version");
                    JSONArray array = jsonObject2.getJSONArray("list");
                    for (int a = 0; a < array.length(); a++) {
                        JSONObject stickerObject = array.getJSONObject(a);
                        if (stickerObject != null) {
                            DefaultSticker defaultSticker = new DefaultSticker();
                            defaultSticker.setId(stickerObject.getString("id"));
                            defaultSticker.setSize(stickerObject.getInt("size"));
                            emitter.onNext(defaultSticker);
                        }
                    }
                }

                // 위에서 진행하던 config 로딩을 이어서 한다.
                if (jsonObject.length() > 0) {
                    int version = jsonObject.getInt("version");
                    JSONArray array = jsonObject.getJSONArray("list");
                    if (array != null) {
                        for (int a = 0; a < array.length(); a++) {
                            JSONObject stickerObject = array.getJSONObject(a);
                            if (stickerObject != null) {
                                String packageName = stickerObject.getString("packageName");
                                boolean stickerExist = AssetReader.isPackageInstalled(packageName, context);

                                // With useAppPackage set, pack 1 counts as present whatever is
                                // installed, while packs 2 and 3 follow the install check only. A
                                // name ending in any other character sets no flag, but its items
                                // are still emitted if the package is installed.
                                if (packageName.endsWith("1")) {
                                    if (useAppPackage) {
                                        pack1Enabled = true;
                                        stickerExist = true;
                                    } else {
                                        pack1Enabled = stickerExist;
                                    }
                                } else if (packageName.endsWith("2")) {
                                    pack2Enabled = stickerExist;
                                } else if (packageName.endsWith("3")) {
                                    pack3Enabled = stickerExist;
                                }

                                // Third pass: only packs treated as present add their items, each
                                // tagged with the package its image is read from.
                                if (stickerExist) {
                                    JSONArray itemArray = stickerObject.getJSONArray("item");
                                    if (itemArray != null) {
                                        for (int i = 0; i < itemArray.length(); i++) {
                                            JSONObject itemObject = itemArray.getJSONObject(i);
                                            if (itemObject != null) {
                                                StickerItem item = new StickerItem();
                                                item.setId(itemObject.getString("id"));
                                                item.setSize(itemObject.getInt("size"));
                                                // Under useAppPackage the items are served from the
                                                // host app's own package instead of the pack's
                                                // package.
                                                if (useAppPackage) {
                                                    item.setPackageName(context.getPackageName());
                                                } else {
                                                    item.setPackageName(packageName);
                                                }
                                                emitter.onNext(item);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable d) {
                // init
                if (stickers == null) {
                    // onSubscribe runs before any item is delivered, so the list exists by the
                    // time addSticker appends to it.
                    stickers = new ArrayList<>();
                }
            }

            @Override
            public void onNext(Object o) {
                addSticker((Sticker) o);
            }

            public void addSticker(Sticker sticker) {
                if (stickers != null) {
                    if (sticker instanceof DefaultSticker) {
                        if (firstDefaultIndex < 0) {
                            // The size is read before the add, so it equals the index the new
                            // DefaultSticker takes.
                            firstDefaultIndex = stickers.size();
                        }
                    }
                    stickers.add(sticker);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError2(e.getMessage());
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete2();
                }
            }
        });
    }

    /**
     * stickers에 pack 추가
     */
    public static void reloadPack(final Context context, final int insertIndex, final String packageName, final PackListener listener) {
        // Looks up the config entry whose package name equals packageName, ignoring case, then
        // sets that pack's flag and emits its items. If nothing matches, no items are emitted, but
        // the stream still completes. The observer removes the entry at insertIndex and appends
        // each item to the end of the list, not at insertIndex.
        Observable.create(new ObservableOnSubscribe<StickerItem>() {
            @Override
            public void subscribe(ObservableEmitter<StickerItem> emitter) throws Exception {
                if(stickers != null) {
                    // The removal and the appends are done on the main thread, in the observer
                    // below.


                    String fileName = "sticker_app.json";
                    JSONObject jsonObject = new JSONObject(AssetReader.readAssetString(context, fileName));
                    JSONArray array = jsonObject.getJSONArray("list");
                    if (array != null) {
                        for (int a = 0; a < array.length(); a++) {
                            JSONObject stickerObject = array.getJSONObject(a);
                            if (stickerObject != null) {
                                String localPackageName = stickerObject.getString("packageName");

                                // 입력 받은 packageName 과 동일한 것을 서치한다.
                                if (localPackageName.equalsIgnoreCase(packageName)) {

                                    // 존재함. 불러온다.
                                    if (localPackageName.endsWith("1")) {
                                            // The flag is set without an install check; calling
                                            // this method is taken as proof that the pack is
                                            // available.
                                            pack1Enabled = true;
                                    } else if (localPackageName.endsWith("2")) {
                                        pack2Enabled = true;
                                    } else if (localPackageName.endsWith("3")) {
                                        pack3Enabled = true;
                                    }

                                    JSONArray itemArray = stickerObject.getJSONArray("item");
                                    if (itemArray != null) {

                                        Logger.e("riley sticker : " + itemArray.length());


                                        for (int i = 0; i < itemArray.length(); i++) {
                                            JSONObject itemObject = itemArray.getJSONObject(i);
                                            if (itemObject != null) {
                                                StickerItem item = new StickerItem();
                                                item.setId(itemObject.getString("id"));
                                                item.setSize(itemObject.getInt("size"));
                                                item.setPackageName(localPackageName);
                                                // The observer appends the item and reports the
                                                // list size, so the value is one past the item's
                                                // index. For example, an item added to a 10-entry
                                                // list reports 11.
                                                emitter.onNext(item);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    emitter.onComplete();

                } else {
                    // This path runs only when the shared list does not exist yet.
                    emitter.onError(new Exception("riley sticker packlist is null"));
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // init
                        if(stickers == null) {
                            stickers = new ArrayList<>();
                        }




                    }

                    // The size reported for the first appended item, one past its index, or -1 if
                    // no item arrives; it is passed to onFinished.
                    int firstIndex = -1;

                    @Override
                    public void onNext(Object o) {
                        // start() runs before the append, so the removal always happens before any
                        // new item is added.
                        start();
                        stickers.add((StickerItem) o);
                        addItem(stickers.size());
                    }

                    // Guards start() so that the entry at insertIndex is removed, and onStarted
                    // fires, exactly once across onNext and onComplete.
                    private boolean started;

                    private void start() {
                        if (!started) {
                            started = true;
                            // This removes by position, so insertIndex must lie in 0..size-1.
                            // Example: with 10 entries and insertIndex 3, nine remain, so the
                            // first appended item lands at index 9 and reports 10.
                            stickers.remove(insertIndex);
                            if(listener != null) {
                                listener.onStarted();
                            }
                        }
                    }

                    private void setFirstIndex(int index) {
                        firstIndex = index;
                    }

                    public void addItem(Integer index) {
                        // Only the first item's value is kept, so later items never move
                        // firstIndex.
                        if(firstIndex < 0) {
                            setFirstIndex(index);
                        }
                        if(index != null && listener != null) {
                            listener.onItemAdded(index);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // Calling start() here means a pack with no items still has its entry
                        // removed and still gets onStarted, followed by onFinished(-1).
                        start();
                        if(listener != null) {
                            listener.onFinished(firstIndex);
                        }
                    }


                }
        );
    }

    /**
     * Returns the shared list itself, so callers see later loads and clears; it is null before the
     * first load.
     */
    public static ArrayList<Sticker> getStickers() {
        if (stickers != null) {
            return stickers;
        }
        return null;
    }


    /**
     * Meaningful only after loadStickers or reloadPack has run; until then each flag is false.
     */
    public static boolean isPack1Enabled() {
        return pack1Enabled;
    }

    public static boolean isPack2Enabled() {
        return pack2Enabled;
    }


    public static boolean isPack3Enabled() {
        return pack3Enabled;
    }

    /**
     * All three calls arrive on the main thread: onStarted once, onItemAdded once per item with
     * the list size after the append, and onFinished with the first reported size or -1.
     */
    public interface PackListener {
        void onStarted();
        void onItemAdded(int index);
        void onFinished(int firstAddItemIndex);
    }

    /**
     * Both methods run on the main thread, once per loadStickers call.
     */
    public interface LoadCallback {
        void onComplete2();

        void onError2(String errorMessage);
    }

    public static int getFirstDefaultIndex() {
        return firstDefaultIndex;
    }

    public static void setFirstDefaultIndex(int index) {
        firstDefaultIndex = index;
    }

    public static void clear() {
        // Only the list's contents go; the list object, the pack flags and firstDefaultIndex stay
        // as they are.
        if (stickers != null) {
            stickers.clear();
        }
    }

    /**
     * Read by loadStickers while it parses, so it must be set before that call.
     */
    public static boolean useAppPackage;


}
