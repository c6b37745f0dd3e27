package com.cysavan.android.gpulumera.edit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.FolderItem;
import com.cysavan.android.gpulumera.gallery.FragmentAlbumDetail;
import com.cysavan.android.gpulumera.gallery.FragmentGridAlbum;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.imaging.StorageUtil;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.BaseUtil;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    //region Outer classes
    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int f, int s) {
            first = f;
            second = s;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    public interface ActionListener {
        void onStart2();

        void onCancel();
    }

    public interface ConfirmListener {
        void onApply();

        void onCancel();
    }

    public interface CancelListener {
        void onCancel();
    }

    public static class EffectItem {
        private String label;
        private int index;
        private int count;

        public EffectItem(String l, int i, int c) {
            label = l;
            index = i;
            count = c;
        }

        public String getLabel() {
            return label;
        }

        public int getCount() {
            return count;
        }

        public int getIndex() {
            return index;
        }
    }
    //endregion

    // region Listeners
    public CancelListener completionListener;
    private ConfirmListener actionListener;
    private UriListener editListener;
    //endregion

    private Uri imageUri;
    private boolean fromAlbum;
    private boolean editable = true;
    private boolean fromAlbum2 = false;
    private boolean finishAfterSave;
    private String guideTag;
    private ImageSaver imageSaver;
    private ConstraintLayout beautyLayout;
    private ConstraintLayout bottomPanel2;

    private SharedPreferences preferences;

    // Views
    private View rootView;
    private ScaleTextView hintText;
    private ScaleTextView titleText;
    private ScaleTextView subtitleText;
    private ScaleTextView valueText;
    private ScaleTextView guideText;
    private ScaleTextView labelText;
    private ScaleTextView infoText;
    private ScaleTextView menuText;
    private TextView descriptionText;
    private CustomHorizontalScrollView filterScrollView;
    private CustomHorizontalScrollView menuScrollView;
    private GLImageView glView;

    private ProgressBar progressBar;

    private ImageView logoView;
    private LogoDateStamp logoManager;
    private float logoScale = 1.0F;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private boolean pendingSave;
    private boolean pendingFlag;
    private Uri pendingUri;

    private boolean albumDirty;

    /**
     * Below Android N the URI is returned unchanged. From N on, a file URI is turned into a
     * FileProvider content URI under the package's ".provider" authority.
     */
    private Uri getShareableUri(Uri uri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String sdPath = StorageUtil.getStoragePath(getActivity());

            // The path check is a plain substring match on the whole URI string, so an SD path
            // that also occurs inside an internal path would be taken as SD.
            boolean isFromSd = uri.toString().contains(sdPath);
            Log2.Logger2.e("jayden Nougat file share, is from Sd ? " + isFromSd);
            if(isFromSd) {
                String extension = ".jpg";
                if(uri.toString().endsWith(".png")) {
                    extension = ".png";
                }

                // SD card files are copied into the cache first so that a cache path is handed to
                // FileProvider instead of the SD path. Every share overwrites the same
                // "sharedPicture" file, so only the latest image is kept there.
                if(copyToCache(getActivity(), uri, extension)) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(getActivity().getCacheDir(), "/sharedPicture" + extension));
                } else {
                    Log2.Logger2.e("jayden fail to create file");
                }
            } else {
                // Splitting on the external storage path keeps only the part after it, which is
                // then resolved again under that directory. If the URI does not contain the path,
                // split returns the whole string as its only element, and that string is used as
                // the relative name.
                String [] splitByExternalPath = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if(splitByExternalPath != null && splitByExternalPath.length > 0) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), splitByExternalPath[splitByExternalPath.length - 1]));
                } else {
                    Log2.Logger2.e("jayden fail to make content uri");
                }
            }
            Log2.Logger2.e("jayden converted uri : " + uri);
        }

        return uri;
    }

    /**
     * A fresh capture that is still editable is written as a new file. Album images and read-only
     * images only close the menu.
     */
    private void chooseSaveAction() {
        if(!fromAlbum && editable) {
            startSave();
        } else {
            closeMenu();
        }
    }

    /**
     * The content URI is resolved first, so imageUri is set even when the method returns early for
     * a fresh editable capture. In that case it only hides the progress bar and re-enables clicks,
     * without saving.
     */
    private void saveEditedImage() {
        if(CameraAppState.imagePath != null)
            imageUri = getMediaUri(CameraAppState.imagePath);

        if(!fromAlbum && editable){
            if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
            setRippleClickEnabled(true);
            return;
        }

        Log2.Logger2.e("start " + (CameraAppState.imgBitmap != null && CameraAppState.imgBitmap.isRecycled()));
        // The second null test can never be true once the first has passed, so this is just
        // "bitmap present and not recycled".
        if (CameraAppState.imgBitmap != null && (CameraAppState.imgBitmap == null || !CameraAppState.imgBitmap.isRecycled())) {
            long dataTaken = System.currentTimeMillis();
            Log2.Logger2.e("datataken : " + dataTaken);
            // For a read-only image the saved state is taken from the original file, and the
            // MediaStore id is looked up by its DATA path. If no row matches, imageId keeps its
            // previous value.
            if(!editable){
                File edFile = new File(CameraAppState.originalImage.getPath());
                CameraAppState.imagePath = edFile.getPath();
                CameraAppState.imageName = edFile.getName();
                CameraAppState.dateTaken = String.valueOf(dataTaken);
                String path = Uri.parse(edFile.getPath()).getPath();
                Cursor cursor= getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
                if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToNext();
                    CameraAppState.imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    cursor.close();
                }
            }

            // The location is passed only when the user allowed it. The logo is drawn only while
            // its view is visible.
            imageSaver.saveAlbumImage(getActivity(), dataTaken, CameraAppState.imgBitmap, getActivity().getContentResolver(), CameraAppState.useLocation ? CameraAppState.location : null, CameraAppState.imagePath, CameraAppState.imageName, logoManager != null ? logoManager.getSaveInfo() : null, logoScale, CameraAppState.dateTaken, logoView!=null&&logoView.getVisibility()==View.VISIBLE);
        } else {
            Log2.Logger2.d("TAG", "!#!# C.imgBitmap is null");
        }
    }

    private void saveImage2() {
        Log2.Logger2.e("saveImage start " + (CameraAppState.imgBitmap != null && CameraAppState.imgBitmap.isRecycled()));

        if (glView == null) {
            Log2.Logger2.d("TAG", "!#!# saveImage() mGPUImageView is null");
            // onSaved is posted with a null URI so the save flow still completes and the UI resets
            // when there is no GL view.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSaved(null, CameraAppState.imgBitmap);
                }
            });
            return;
        }
        if (CameraAppState.imgBitmap != null && (CameraAppState.imgBitmap == null || !CameraAppState.imgBitmap.isRecycled())) {
            if(progressBar != null){
                progressBar.setVisibility(View.VISIBLE);
            }

            // Save the final image to a file.
            long dataTaken = System.currentTimeMillis();
            String imageName = ImageSaver.formatImageName(dataTaken);
            Log2.Logger2.e("datataken : " + dataTaken);
            // formatImageName may return a name with no extension, so ".jpg" is added. Names
            // already ending in .png or .jpg are left as they are.
            if (imageName != null && !imageName.isEmpty() && !imageName.endsWith(".png") && !imageName.endsWith(".jpg")) {
                imageName = imageName + ".jpg";
            }
            if (CameraAppState.useLocation) {
                imageSaver.saveInBackground(CameraAppState.imgBitmap, getActivity().getContentResolver(), imageName, dataTaken, CameraAppState.location, CameraAppState.savePath, imageName, this, logoManager != null ? logoManager.getSaveInfo() : null, logoScale, logoView!=null&&logoView.getVisibility()==View.VISIBLE);
            }
            else {
                imageSaver.saveInBackground(CameraAppState.imgBitmap, getActivity().getContentResolver(), imageName, dataTaken, null, CameraAppState.savePath, imageName, this, logoManager != null ? logoManager.getSaveInfo() : null, logoScale, logoView!=null&&logoView.getVisibility()==View.VISIBLE);
            }
            // Cleanup runs right after saveInBackground is queued, not after the save finishes.
            BaseUtil.cleanUp();
        } else {
            Log2.Logger2.d("TAG", "!#!# saveImage() C.imgBitmap is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSaved(null, CameraAppState.imgBitmap);
                }
            });
        }
    }

    private void startSave() {
        saveImage2();
    }

    // 이미지 스캔
    private void scanMediaFile(Uri photoUri) {
        if (photoUri != null) {
            try{
                String[] proj = { MediaStore.Images.Media._ID };
                File file = new File(photoUri.getPath());

                Cursor mediaCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "=? ",
                        new String[]{file.getPath()}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    int contentUriId = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri contentUri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + contentUriId);
                    mediaCursor.close();
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * This returns the content URI of the MediaStore row whose DATA equals the path. If there is
     * none and the file exists, it inserts a row and returns that URI. It returns null for a null
     * path, a missing file or any exception.
     */
    private Uri getMediaUri(String path) {
        if (path != null) {
            try {
                String[] proj = { MediaStore.Images.Media._ID };
                File file = new File(path);

                Cursor mediaCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "=? ", new String[]{file.getPath()}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    int contentUriId = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    mediaCursor.close();
                    // The cursor is not closed when it is empty, because close() is only called on
                    // the match branch.
                    return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + contentUriId);
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onSaved(final Uri uri, final Bitmap result) {
        if(uri != null) {
            scanMediaFile(uri);
        }

        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        if (bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE) {
            animateEditPanel(false);
        }

        if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
            animateBeautyPanel(false, false);
        }

        // If the layout is not ready yet, the outcome is stored in the pending fields and the
        // method returns. The stored values are meant to be replayed later through
        // handleSaveResult.
        if((editable && guideTag == null)|| finishAfterSave){
            if (!mIsLayoutComplete) {
                pendingSave = true;
                // A recycled result bitmap counts as a failed save, the same as a null one.
                pendingFlag = result != null && !result.isRecycled();
                pendingUri = uri;
                return;
            }

            setSaveState(SaveState.SAVED);

            final boolean result1 = result != null && !result.isRecycled();
            handleSaveResult(uri, result1);
            return;
        }

        if(getActivity() == null) {
            return;
        }
        boolean isTryFinish = true;
        // An external request that did not come through the album returns RESULT_OK and finishes
        // at once, without the toast or the delayed close.
        if (CameraAppState.externalRequest) {
            if (fromAlbum2) {
                isTryFinish = true;
            } else {
                isTryFinish = false;
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

        if (isTryFinish) {
            // The "%" in the saved message is replaced with the save path label shown to the user.
            String saveInfoLabel = preferences.getString("imageSavePathVisible", CameraAppState.defaultSavePath);
            setButtonEnabled(false);
            // Buttons stay disabled and Back is consumed for the 3000 ms before the activity
            // finishes. Errors from the timer are ignored.
            consumesBack = true;
            showToast(getString(R.string.edit_save_noti).replace("%",saveInfoLabel));
            Observable.b(3000L, TimeUnit.MILLISECONDS)
                    .a(AndroidSchedulers.mainThread())
                    .b(Schedulers.a())
                    .a(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Long l) {

                        }

                        @Override
                        public void onComplete() {
                            // The fragment may already be detached when the timer ends.
                            if(getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });
        }
    }
    private void handleSaveResult(final Uri uri, boolean result1) {
        Log2.Logger2.e("result bitmap : " + result1);

        // actionListener.onCancel is called on every result, whether the save worked or failed.
        if(actionListener != null) {
            actionListener.onCancel();
        }

        if (!result1) {
            if (getActivity() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }

            if(progressBar != null){
                progressBar.setVisibility(View.GONE);
            }
        } else {
            showToast(getString(R.string.saved));
            CameraAppState.imageSaved = true;

            // imageUri keeps its old value when the save returns no URI.
            if(uri != null)
                imageUri = uri;

            if(progressBar != null){
                progressBar.setVisibility(View.GONE);
            }

            if (fromAlbum) {
                if (editListener != null) {
                    editListener.onResult(uri);
                }
                if (fromAlbum2) {
                    ((ActivityAlbum) getActivity()).whenAlbumReady(new ActivityAlbum.AlbumCallback() {
                        @Override
                        public void onAlbumReady() {
                            if (getActivity() == null) {
                                return;
                            }
                            if (getActivity().getSupportFragmentManager() == null) {
                                return;
                            }
                            FragmentGridAlbum fragment = (FragmentGridAlbum)
                                    getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (fragment != null) {
                                fragment.notifyChanged();
                                List selected = fragment.getItems();
                                ArrayList list = new ArrayList<>(selected);
                                // The loop goes from the end backwards, so removing an item does
                                // not move the ones not yet checked. It drops items whose k() is
                                // false, and also FolderItems that are enabled. The rest becomes
                                // the detail list, and its first item is selected.
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    if (!((com.elvaren.base.ui.flexibleadapter.b.b) list.get(i)).k()) {
                                        list.remove(i);
                                    } else if (list.get(i) instanceof FolderItem) {
                                        if(((FolderItem) list.get(i)).isEnabled()) {
                                            list.remove(i);
                                        }
                                    }
                                }
                                FragmentAlbumDetail fragment2 = (FragmentAlbumDetail)
                                        getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (fragment2 != null) {
                                    fragment2.replaceItems(list);
                                    fragment2.refresh();
                                    fragment2.selectItem(0);
                                }
                            }
                        }
                    });
                }
                albumDirty = false;

                // The shared bitmap is recycled and cleared only for album edits, after the result
                // has been handed on. Any later reader must handle null.
                if (CameraAppState.imgBitmap != null) {
                    if (!CameraAppState.imgBitmap.isRecycled()) {
                        CameraAppState.imgBitmap.recycle();
                    }
                    CameraAppState.imgBitmap = null;
                }

                hideGpuImage();
            }

            // The flag is cleared after sharing so the next save does not share again.
            if (finishAfterSave) {
                shareImage();
                finishAfterSave = false;
            }
        }
    }

    @Override
    public void onSavedFlag(final Uri uri, final boolean result) {
        Log2.Logger2.e("jayden");
        // This dereferences uri, so a null uri throws before the activity check.
        Log2.Logger2.e("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + result);

        if(getActivity() == null)
            return;

        // The bitmap is recycled but not set to null, so later checks must test isRecycled.
        if (CameraAppState.imgBitmap != null && !CameraAppState.imgBitmap.isRecycled()) {
            CameraAppState.imgBitmap.recycle();
        }

        BaseUtil.cleanUp();
        getActivity().finish();
    }
}
