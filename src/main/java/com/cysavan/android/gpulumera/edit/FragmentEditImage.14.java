package com.cysavan.android.gpulumera.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.FadeEffect;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.ShaderChainFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.log.Logger2;

import io.reactivex.l;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {
	private ScaleTextView titleText, bottomText, beautyButtonText, faceLiftText, eyesText, darkCircleText, smileText, noseText, bodyButton, waistText, pelvisText, springText;
	private ConstraintLayout editImageLayout;
	private StartPointSeekBar intensitySeekBar;
	private ShaderChainFilter engineView;
	private Bitmap previewBitmap;
	private FadeEffect fadeEffect;
	private FadeEffect backupFadeEffect;
	private ProgressBar progressBar;
	private boolean fromAlbum = false;
	private boolean gpuReady;
	private boolean dataSet;
	private float lastProgress;
	private int[] editImageSize;
	private int[] loadedImageSize;
	private boolean canEdit;
	private ConstraintLayout filterContainer;
	private Uri pendingImageUri;
	private io.reactivex.e.a_2<Boolean> externalLoadTask;
	private io.reactivex.e.a_2<Boolean> imageLoadTask;
	private ConfirmListener actionListener;
	private View titleLayout;
	private GLImageView glView;
	private View bottomPanel;
	private ScaleGestureDetector scaleDetector;
	private MoveGestureDetector moveDetector;
	private CustomHorizontalScrollView beautyScroll, bodyScroll;
	private View beautyButtonLayout;
	private ConstraintLayout bottomPanel2;
	private FragmentAdjust adjustFragment = null;
	private boolean navigationConsumed = false;
	private int navigation = -1;
	private boolean imageApplied = false;

	/**
	 * Removes every tool fragment that exists. The filter fragment is detached rather than
	 * removed, and its container is hidden. adjustFragment is cleared so that it is created again
	 * next time.
	 */
	private void removeEditViews() {
		if (getNoseFragment() != null)
			getNoseFragment().remove();

		if (getRotateFragment() != null)
			getRotateFragment().remove();

		if (adjustFragment != null && !adjustFragment.isDetached()) {
			adjustFragment.remove();
			adjustFragment = null;
		}

		if (getBlurFragment() != null)
			getBlurFragment().remove();

		if (getCropFragment() != null)
			getCropFragment().remove();

		if (getDarkCircleFragment() != null)
			getDarkCircleFragment().remove();

		if (getEyeFragment() != null)
			getEyeFragment().remove();

		if (getFaceLiftFragment() != null)
			getFaceLiftFragment().remove();

		if (getMosaicFragment() != null)
			getMosaicFragment().remove();

		if (getAutoBeautyFragment() != null)
			getAutoBeautyFragment().remove();

		if (getSmileFragment() != null)
			getSmileFragment().remove();

		if (getWaistFragment() != null)
			getWaistFragment().remove();

		if (getPelvisFragment() != null)
			getPelvisFragment().remove();

		if (getSpringFragment() != null)
			getSpringFragment().remove();

		if (getTiltFragment() != null)
			getTiltFragment().remove();

		if (getFilterFragment() != null) {
			if (filterContainer != null)
				filterContainer.setVisibility(View.GONE);
			getFilterFragment().detachFragment();
		}
	}

	private void setDefaultShader() {
		if (glView != null) glView.setShader(new AdjustShader(new ImageFilter()));
	}

	/**
	 * Reads only the header, without allocating pixels. An image with either side exactly 512 is
	 * refused by the callers, which detach the fragment.
	 */
	protected boolean isDimension512(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return options.outWidth == 512 || options.outHeight == 512;
	}

	/**
	 * Shrinks a bitmap whose longer limit side exceeds MAX_WIDTH, so the shrunk side becomes about
	 * 70% of the limit. A null input gives null, and a bitmap within the limit is returned as the
	 * same object. When scaling happens, the input bitmap is recycled, so the caller must use only
	 * the returned one.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap) {
		if(null == bitmap) return null;

		int MAX_WIDTH = com.elvaren.android.engine.base.EngineBase.lowerBound != 0 ? com.elvaren.android.engine.base.EngineBase.lowerBound : 3000;

		Bitmap resizeBitmap = null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		if (width > MAX_WIDTH || height > MAX_WIDTH) {
			// target size for the side that exceeds the limit
			int result = (int) (MAX_WIDTH * 0.703125F);

			float percent;
			// The width is tested first. When both sides exceed the limit, the scale comes from
			// the width alone, so the height can still end up above result.
			if (width > MAX_WIDTH) {
				percent = (float) result / width;
			} else {
				percent = (float) result / height;
			}
			float scaledWidth = width * percent;
			float scaledHeight = height * percent;

			Logger2.log("GGGG checkNResizeBitmap resized bitmap before " + width + " " + height + " after : " + scaledWidth + " " + scaledHeight);

			com.cysavan.android.jni.ImageNativeLibrary imageNativeLibrary = new com.cysavan.android.jni.ImageNativeLibrary(bitmap);
			// The pixels have already been handed to ImageNativeLibrary, so the Java bitmap is
			// recycled before scaling to lower peak memory.
			bitmap.recycle();
			BaseUtil.cleanup();
			int newWidth = (int) scaledWidth;
			int newHeight = (int) scaledHeight;
			// Odd sizes are rounded down to even. In the 4000x3000 example, 2109x1581 becomes
			// 2108x1580.
			imageNativeLibrary.scaleBitmap(newWidth % 2 == 1 ? newWidth - 1 : newWidth, newHeight % 2 == 1 ? newHeight - 1 : newHeight, com.cysavan.android.jni.ImageNativeLibrary.ScaleType.BilinearInterpolation);
			resizeBitmap = imageNativeLibrary.takeBitmap();

			Logger2.log("GGGG checkNResizeBitmap resized bitmap result " + (resizeBitmap != null));
		} else {
			resizeBitmap = bitmap;
		}

		return resizeBitmap;
	}

	/**
	 * Maps the EXIF orientation to clockwise degrees. Flipped and transposed orientations, and a
	 * missing tag, all give 0.
	 */
	private int getExifRotation(ExifInterface exif) throws IOException {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int degree = 0;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
		}

		return degree;
	}

	/**
	 * Rejects a null or recycled bitmap, a missing outputUri, and a 512-sided source, detaching in
	 * each case. On success it enables editing and reapplies the pending menu code.
	 */
	public void setEditBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			detachFragment();
			return;
		}

		if (CameraAppState.outputUri == null) {
			detachFragment();
			return;
		} else {
			if (isDimension512(CameraAppState.outputUri.getPath())) {
				detachFragment();
				return;
			}
		}

		loadedImageSize = new int[2];
		loadedImageSize[0] = bitmap.getWidth();
		loadedImageSize[1] = bitmap.getHeight();

		canEdit = true;
		if (mIsLayoutComplete) setProgress((int) lastProgress, false);
		navigationConsumed = false;
		handleMenuCode(navigation);

		// The shared lastBitmap is released only after the size has been taken from the incoming
		// bitmap. If the caller passed lastBitmap itself, it is recycled here.
		if (CameraAppState.lastBitmap != null) {
			if (!CameraAppState.lastBitmap.isRecycled()) {
				CameraAppState.lastBitmap.recycle();
			}

			CameraAppState.lastBitmap = null;
		}
	}

	private void loadExternalImage() {
		loadExternalImageAsync(null);
	}

	/**
	 * Does nothing unless fromAlbum is true. If an earlier external load is still running, it is
	 * cancelled before a new one starts. Without outputUri or a finished layout, the fragment
	 * detaches.
	 */
	private void loadExternalImageAsync(final ActionListener listener) {
		if (!fromAlbum) return;
		if (actionListener != null) {
			actionListener.onApply();
		}

		if (CameraAppState.outputUri != null && mIsLayoutComplete) {
			if (externalLoadTask != null && !externalLoadTask.b()) {
				Logger2.log("from extern exist task cancel try : ");
				externalLoadTask.a();
			}

			if (isDimension512(CameraAppState.outputUri.getPath())) {
				detachFragment();
				return;
			}

			Logger2.log("from extern");
			externalLoadTask = new io.reactivex.e.a_2<Boolean>() {

				private void handleResult(Boolean result) {
					Logger2.log("kestrel interval onNext " + result + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + b());
					// A result that arrives after detach is dropped, so no views are touched.
					if (isDetached()) return;
					if (!result) {
						hideOverlay();
						if (getActivity() != null) {
							showToast(true, getString(R.string.fail_load_external_picture));
						}
						if (progressBar != null)
							progressBar.setVisibility(View.INVISIBLE);
						if (listener != null) {
							listener.onCancel();
						}
						return;
					} else {
						Logger2.log("");
					}

					updateSmallImageFlag();

					if (!fromAlbum) {
						applyImageUri(CameraAppState.outputUri);
					} else {
						// The image is handed to the GL view only once it is ready and no data has
						// been set. editImageSize is filled just once, from the first usable
						// bitmap.
						if (gpuReady && !dataSet) {
							if (CameraAppState.isPremium) {
								glView.setImage(CameraAppState.lastBitmap, messageHandler, new AdjustShader(new ImageFilter()), Rotation.NORMAL, false, false);
							} else {
								glView.setImage(CameraAppState.lastBitmap, null, new AdjustShader(new ImageFilter()), Rotation.NORMAL, false, false);
							}
						}
						if (editImageSize == null && CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
							editImageSize = new int[2];
							editImageSize[0] = CameraAppState.lastBitmap.getWidth();
							editImageSize[1] = CameraAppState.lastBitmap.getHeight();
						}

						imageApplied = true;
					}
					if (listener != null) {
						listener.onStart2();
					}
				}

				@Override
				public void onNext(Boolean value) {
					handleResult(value);
				}

				@Override
				public void onError(Throwable e) {

				}

				@Override
				public void onComplete() {
					Logger2.log("kestrel interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + b());
				}
			};

			if (listener != null && !fromAlbum && progressBar != null) progressBar.setVisibility(View.VISIBLE);

			// The load runs on the scheduler chosen by b(...), and the results are delivered
			// through a(...) to the task.
			io.reactivex.j.a(new l<Boolean>() {
				@Override
				public void subscribe(io.reactivex.k<Boolean> e) throws Exception {
					if (externalLoadTask != null) {
						// This skips the decode if the task was already cancelled before the work
						// started.
						if (externalLoadTask.b()) return;
						e.a(loadEditImageFromUri(externalLoadTask));
						e.f_();
					}
				}
			})
					.b(io.reactivex.g.a_2.b())
					.a(io.reactivex.a.b.a_2.a())
					.a(externalLoadTask);
		} else {
			detachFragment();
		}
	}

	/**
	 * Runs off the main thread. It decodes the image from lastImagePath if that is set, otherwise
	 * from outputUri, and then applies EXIF rotation. The result is stored in
	 * CameraAppState.lastBitmap. It returns true on success, and false on any exception or when
	 * task.b() is true at one of the checkpoints.
	 */
	private boolean loadEditImageFromUri(io.reactivex.e.a_2 task) {

		try {
			// The previous lastBitmap is recycled first, before anything else can fail. On a false
			// return, lastBitmap may therefore be left recycled.
			if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
				CameraAppState.lastBitmap.recycle();
			}

			Logger2.log("setEditImgFromUri pre : " + CameraAppState.outputUri + " " + CameraAppState.lastImagePath);
			InputStream inputStream2 = (CameraAppState.lastImagePath != null) ? new FileInputStream(CameraAppState.lastImagePath) : getActivity().getContentResolver().openInputStream(CameraAppState.outputUri);

			// This is the first checkpoint. It is reached before any decoding, so only the stream
			// needs closing.
			if (task != null && task.b()) {
				if (inputStream2 != null) {
					inputStream2.close();
				}

				return false;
			}

			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			// A bounds-only decode consumes the stream. That is why a second stream is opened
			// below for the real decode.
			BitmapFactory.decodeStream(inputStream2, null, option);

			if (inputStream2 != null) inputStream2.close();

			Logger2.log("setEditImgFromUri pre : " + option.outWidth + " " + option.outHeight + " " + com.elvaren.android.engine.base.EngineBase.lowerBound);

			inputStream2 = (CameraAppState.lastImagePath != null) ? new FileInputStream(CameraAppState.lastImagePath) : getActivity().getContentResolver().openInputStream(CameraAppState.outputUri);

			BitmapFactory.Options option2 = new BitmapFactory.Options();
			option2.inMutable = true;
			option2.inPreferQualityOverSpeed = true;

			// The sampling threshold falls back to 4000, while resizeBitmap falls back to 3000.
			// For example, 6000x4000 is sampled to 3000x2000, which resizeBitmap then leaves as it
			// is because 3000 is not above 3000.
			int lowerBound = com.elvaren.android.engine.base.EngineBase.lowerBound != 0 ? com.elvaren.android.engine.base.EngineBase.lowerBound : 4000;
			if (option.outWidth >= lowerBound || option.outHeight >= lowerBound) {
				Logger2.log("setEditImgFromUri sampling 2 : " + option.outWidth + " " + option.outHeight + " " + com.elvaren.android.engine.base.EngineBase.lowerBound);
				// Halving at decode time keeps very large sources from ever being fully allocated.
				option2.inSampleSize = 2;
			}

			Bitmap temp = null, temp2 = null;

			temp = BitmapFactory.decodeStream(inputStream2, null, option2);

			if (inputStream2 != null) inputStream2.close();

			if (task != null && task.b()) {
				if (temp != null && !temp.isRecycled()) {
					temp.recycle();
					temp = null;
				}
				return false;
			}

			// resizeBitmap may recycle temp. The recycle below is guarded by isRecycled for that
			// case.
			temp2 = resizeBitmap(temp);

			// Both sides are forced to even numbers, because a bitmap that resizeBitmap did not
			// scale can still have odd sides. For example, 1001x750 becomes 1000x750.
			if (temp2.getWidth() % 2 != 0 || temp2.getHeight() % 2 != 0) {
				Logger2.log("setEditImgFromUri size % 2 is not , resizing");
				temp2 = Bitmap.createScaledBitmap(temp2, temp2.getWidth() - (temp2.getWidth() % 2), temp2.getHeight() - (temp2.getHeight() % 2), false);
			}

			if (task != null && task.b()) {
				if (temp != null && !temp.isRecycled()) {
					temp.recycle();
					temp = null;
				}

				if (temp2 != null && !temp2.isRecycled()) {
					temp2.recycle();
					temp2 = null;
				}

				BaseUtil.cleanup();
				return false;
			}

			try {
				Logger2.log("setEditImgFromUri post : " + temp2.getWidth() + " " + temp2.getHeight());
				// The EXIF data is read from the file path. If that fails, the catch below keeps
				// the unrotated bitmap rather than failing the load.
				ExifInterface exif = (CameraAppState.lastImagePath != null) ? new ExifInterface(CameraAppState.lastImagePath) : new ExifInterface(CameraAppState.outputUri.getPath());
				int degree = getExifRotation(exif);

				if (degree != 0) {
					// The bitmap is moved into native memory and recycled before rotating, so that
					// only one copy is held. 90 and 270 swap the width and height.
					com.cysavan.android.jni.ImageNativeLibrary nativeLibrary = new com.cysavan.android.jni.ImageNativeLibrary(temp2);
					temp2.recycle();
					temp2 = null;
					BaseUtil.cleanup();

					switch (degree) {
						case 90:
							nativeLibrary.rotateCw90();
							break;
						case 180:
							nativeLibrary.rotate180();
							break;
						case 270:
							nativeLibrary.rotateCcw90();
							break;
					}

					CameraAppState.lastBitmap = nativeLibrary.takeBitmap();
				} else {
					CameraAppState.lastBitmap = temp2;
				}
			} catch (IOException e) {
				CameraAppState.lastBitmap = temp2;
				e.printStackTrace();
			}

			return true;
		} catch (Exception e) {
			Logger2.log("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true when the load is started or deferred. If the layout is not complete, the uri is
	 * stored in pendingImageUri and nothing else is done. A null uri or a 512-sided image detaches
	 * and returns false.
	 */
	public boolean setImage(final Uri uri) {
		if (uri == null) {
			detachFragment();
			return false;
		}

		if (!mIsLayoutComplete) {
			pendingImageUri = uri;
			return true;
		}

		if (isDimension512(uri.getPath())) {
			detachFragment();
			return false;
		}

		// Editing stays off until setEditBitmap enables it.
		canEdit = false;

		if (CameraAppState.isRecording) {
			Logger2.log("from collage");
			loadBitmapFromUri(uri);
		} else {
			// Only one imageLoadTask runs at a time, so a previous task is cancelled.
			if (imageLoadTask != null && !imageLoadTask.b()) {
				Logger2.log("setImage cancel try : ");
				imageLoadTask.a();
			}

			imageLoadTask = new io.reactivex.e.a_2<Boolean>() {
				private void handleResult(Boolean result) {
					Logger2.log("kestrel setImage onNext " + result + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + b());
					if (isDetached()) return;
					if (!result) {
						hideOverlay();
						if (getActivity() != null)
							showToast(true, getString(R.string.fail_load_external_picture));

						if (progressBar != null)
							progressBar.setVisibility(View.INVISIBLE);
						return;
					} else {
						Logger2.log("");
					}

					updateSmallImageFlag();
					if (!fromAlbum) {
						applyImageUri(CameraAppState.outputUri);
					} else {
						if (gpuReady && !dataSet) {
							if (CameraAppState.isPremium) {
								glView.setImage(CameraAppState.lastBitmap, messageHandler, new AdjustShader(new ImageFilter()), Rotation.NORMAL, false, false);
							} else {
								glView.setImage(CameraAppState.lastBitmap, null, new AdjustShader(new ImageFilter()), Rotation.NORMAL, false, false);
							}
						}
						if (editImageSize == null && CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
							editImageSize = new int[2];
							editImageSize[0] = CameraAppState.lastBitmap.getWidth();
							editImageSize[1] = CameraAppState.lastBitmap.getHeight();
						}

						imageApplied = true;

						// Navigation that was requested before the image arrived is applied only
						// after imageApplied is set.
						applyPendingNavigation();
					}
				}

				@Override
				public void onNext(Boolean value) {
					handleResult(value);
				}

				@Override
				public void onError(Throwable e) {

				}

				@Override
				public void onComplete() {
					Logger2.log("kestrel setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + b());
				}
			};

			io.reactivex.j.a(new l<Boolean>() {
				@Override
				public void subscribe(io.reactivex.k<Boolean> e) throws Exception {
					if (imageLoadTask != null) {
						if (imageLoadTask.b()) return;
						e.a(loadEditImageFromUri(imageLoadTask));
						e.f_();
					}
				}
			})
					.b(io.reactivex.g.a_2.b())
					.a(io.reactivex.a.b.a_2.a())
					.a(imageLoadTask);
		}

		return true;
	}

	public interface DoneListener {
		void onDone();
	}

	public interface ConfirmListener {
		void onCancel();

		void onApply();
	}

	public interface ActionListener {
		void onCancel();

		void onStart2();
	}

	public interface CancelListener {
		void onCancel();
	}

	public enum SaveState {SAVED, EDIT, NEED_SAVE}

	public static class IntPair {
		private int first, second;

		public IntPair(int f, int s) {
			this.first = f;
			this.second = s;
		}

		public int getFirst() {
			return first;
		}

		public int getSecond() {
			return second;
		}
	}

	public static class EffectItem {
		private String name;
		private int type;
		private int index;

		public EffectItem(final String name, final int type, final int index) {
			this.name = name;
			this.type = type;
			this.index = index;
		}

		/**
		 * Returns the type field.
		 */
		public int getCount() {
			return type;
		}

		public String getLabel() {
			return name;
		}

		public int getIndex() {
			return index;
		}
	}
}
