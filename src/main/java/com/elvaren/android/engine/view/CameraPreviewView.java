/*
 * Ties the camera's lifetime to a GPUImageView preview. When a holder surface or the preview's
 * surface texture becomes available, the camera opens unless a captured image is shown or the
 * preview is disabled. When either is destroyed, the camera is released and message 5860 goes to
 * the preview's handler. setPreview stores the controller both as mPreview and, cast, as
 * mGPUImage, hands it the camera helper and installs the texture listener. Preview and capture
 * calls are forwarded to that controller and do nothing without one. onStop marks a release so
 * that the deprecated onStart reopens the camera, and release detaches everything before
 * super.release runs.
 */
package com.elvaren.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * Camera view that shows its preview through a {@link GPUImageView}, opening and
 * releasing the camera together with the preview's surface.
 */
public class CameraPreviewView extends CameraPreview implements SurfaceHolder.Callback {
    /**
     * Set when onStop releases an open camera or through setStopFlag; onStart reopens the camera
     * only while it is true and then clears it.
     */
    private boolean mIsOnStop;
	/**
	 * While true, neither surface callback nor onStart opens the camera; setDisablePreview mirrors
	 * it into the GPUImageView.
	 */
	private boolean mIsDisablePreview;

	/**
	 * Receives preview and capture calls; after setPreview it is the same object as mGPUImage, and
	 * removePreview sets it back to null.
	 */
	private PreviewController mPreview;
	
	/**
	 * Can be set without a controller by a constructor whose autoSetPreview is false, so its
	 * handler and state are consulted even when mPreview is null.
	 */
	private GPUImageView mGPUImage;
	@Deprecated
	protected Activity mActivity;
	
	/**
	 * With autoSetPreview false the view is only remembered: no controller gets calls and no
	 * texture listener is installed until setPreview is called.
	 */
	@Deprecated
	public CameraPreviewView(Context context, GPUImageView preview, int cameraId, boolean autoSetPreview) {
		super(context, cameraId);
		mGPUImage = preview;
		if (autoSetPreview) {
			setPreview(mGPUImage);
		}
	}
	
	@Deprecated
	public CameraPreviewView(Context context, GPUImageView preview, int cameraId) {
		super(context, cameraId);
		mGPUImage = preview;
		setPreview(mGPUImage);
	}
	
	/**
	 * No preview is attached, so preview and capture calls do nothing until setPreview is given
	 * one.
	 */
	public CameraPreviewView(Context context, int cameraId) {
		super(context, cameraId);
	}

	@Deprecated
	public CameraPreviewView(Context context, int cameraId, MessageHandler handler) {
		super(context, cameraId, handler);
	}
	
	@Deprecated
	public void setPreview() {
		// Sets up the current GPUImageView as preview
		setPreview(mGPUImage);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Exceptions from openCamera are logged and swallowed, so this surface callback never
		// throws.
		try {
			// open the camera unless a captured image is shown or the preview is disabled
			if (mGPUImage != null && !mGPUImage.isCapturedImage() && !mIsDisablePreview) {
				Log2.Logger2.e("open camera " + mCameraHelper.getCameraId());
				openCamera(mCameraHelper.getCameraId());
			}
		} catch(Exception e) {
			Log2.Logger2.e("error " + e.getLocalizedMessage());
		}	
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// mGPUImage is null-checked here, as in the other callbacks.
		Log2.Logger2.e("width :  " + width + " height : " + height + " isCapturedImage ? " + (mGPUImage != null && mGPUImage.isCapturedImage()));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases without checking isOpened, unlike the texture listener; 5860 is sent only when
		// the preview has a handler.
		releaseCamera();
		Log2.Logger2.e("release camera " + mCameraHelper.getCameraId());
		if (mGPUImage != null && mGPUImage.getHandler() != null) {
			mGPUImage.getHandler().sendEmptyMessage(5860);
		}
	}
	
	public void setPreview(PreviewController preview){
		// A null controller passes the cast, clears both references and installs no listener; any
		// other controller must be a GPUImageView or the cast throws.
		mGPUImage = (GPUImageView) preview;
		// Withdraws the camera helper from the previous controller before the new one receives it,
		// so at most one controller holds it.
		removePreview();
		mPreview = preview;
		if (mPreview != null) {
			mPreview.setCameraHelper(mCameraHelper);
		}
		// Open and release the camera together with the preview's surface texture
		if (mGPUImage != null) {
			mGPUImage.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){

				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface,
						int width, int height) {
					try {
						if (mGPUImage != null && !mGPUImage.isCapturedImage() && !mIsDisablePreview) {
							Log2.Logger2.e("roanewcamera open camera " + mCameraHelper.getCameraId());
							openCamera(mCameraHelper.getCameraId());
						}
					} catch(Exception e) {
						Log2.Logger2.e("error " + e.getLocalizedMessage());
					}
				}
				
				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					Log2.Logger2.e("roanewcamera release camera ");
					// The isOpened check skips a second release when onStop has already released
					// the camera.
					if (mCameraHelper.isOpened()) {
						releaseCamera();
					}
					if (mGPUImage != null && mGPUImage.getHandler() != null) {
						mGPUImage.getHandler().sendEmptyMessage(5860);
					}
					// Returning true lets the TextureView release the SurfaceTexture itself, since
					// nothing here keeps using it.
					return true;
				}
				
				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
						int width, int height) {
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
						
				}});
		}
	}
	
	/**
	 * Lets a caller mark the camera as stopped so that onStart will reopen it.
	 */
	public void setStopFlag(boolean isOnStop) {
		mIsOnStop = isOnStop;
	}
	
	public void onStop() {
		   // Releases on the calling thread.
		   onStop(false);
	}
	
	/**
	 * Releases the camera if it is open, on a background thread when asyncRelease is true.
	 */
	public void onStop(boolean asyncRelease) {
		// When the camera is not open nothing happens, and mIsOnStop stays unchanged.
		if (mCameraHelper.isOpened()){
			mIsOnStop = true;
			Log2.Logger2.e("roanewcamera onstop release camera ");
			if (asyncRelease) {
				// Releases on an io scheduler and observes on the main thread; 5860 is then sent
				// once the release has finished.
				Observable.create(new ObservableOnSubscribe<Object>() {

					@Override
					public void subscribe(ObservableEmitter<Object> e) throws Exception {
						releaseCamera();
						e.onComplete();
					}
				}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete(new Action() {

					@Override
					public void run() throws Exception {
						if (mGPUImage != null && mGPUImage.getHandler() != null) {
							mGPUImage.getHandler().sendEmptyMessage(5860);
						}
					}
				}).subscribe();
			} else {
				// Releases before sending 5860, so the message always follows the release.
				releaseCamera();
				if (mGPUImage != null && mGPUImage.getHandler() != null) {
					mGPUImage.getHandler().sendEmptyMessage(5860);
				}
			}
		}
	}
	
	@Deprecated
	public void onStart() {
		Log2.Logger2.e("roanewcamera onStart " + mIsOnStop);
		// startPreview(true) and openCamera sit in separate try blocks, so a failure in the first
		// still lets the second run.
		if (mIsOnStop && !mIsDisablePreview){
			try {
			   startPreview(true);
			} catch(Exception e) {
				Log2.Logger2.e("isFromVideo and open camera error : " + e.getLocalizedMessage());
			}
			try {
				if (mGPUImage != null && !mGPUImage.isCapturedImage()&& !mIsDisablePreview) {
					Log2.Logger2.e("roanewcamera open camera " + mCameraHelper.getCameraId());
					openCamera(mCameraHelper.getCameraId());
				}
			} catch(Exception e) {
				Log2.Logger2.e("error " + e.getLocalizedMessage());
			}
		}
		// Cleared on every path, so a second onStart does nothing until the next stop.
		mIsOnStop = false;
	}
	
	@Override
	protected void removePreview() {
		// Only the controller is forgotten; mGPUImage keeps its reference.
		if (mPreview != null){
			mPreview.setCameraHelper(null);
			mPreview = null;
		}
	}
	
	@Override
	protected void startPreviewTry() {
		// Delegates to the controller and does nothing when none is set.
		if (mPreview != null) {
			mPreview.startPreview2();
		}
	}
	
	@Override
	public void restartPreview() {
		if (mPreview != null) {
			mPreview.restartPreview2();
		}
	}
	
	@Override
	public void stopPreview(){
		// Stops at the superclass level first, then tells the controller.
		super.stopPreview();
		if (mPreview != null) {
			mPreview.stopPreview2();
		}
	}
	
	@Deprecated
	public void stopPreview(boolean isFromOnStop){ 
		// Unlike stopPreview(), this never calls stopPreview2; it only passes the flag on to the
		// controller.
		super.stopPreview();
		if (mPreview != null) {
		   mPreview.setStopFlag2(isFromOnStop);
		}
	}
	
	@Override
	public boolean isPreviewing() {
		// Reports the view's own state, and false when no view is attached.
		return mGPUImage != null? mGPUImage.isPreviewing() : false;
	}
	
	
	@Override
	@Deprecated
	public void setActNHandler(Activity act, MessageHandler messageHandler) {
		// Unlike setHandler, this leaves mHandler unchanged and only hands the handler to the
		// view.
		mActivity = act;
		if (mGPUImage != null) {
			mGPUImage.setHandler(messageHandler);
		}
	}

	@Override
	public void setHandler(MessageHandler messageHandler) {
		mHandler = messageHandler;
		if (mGPUImage != null) {
			mGPUImage.setHandler(mHandler);
		}
	}
	
	/**
	 * Captures an image.
	 */
	public void capture(CaptureFilter filter, PictureCallback pictureCallback){
		// Forwards with cropSquareIfNeed set to false.
		capture(filter, false, pictureCallback);
	}
	
	/**
	 * Captures an image.
	 */
	public void capture(CaptureFilter filter, boolean cropSquareIfNeed, PictureCallback pictureCallback){
		// Without a controller the capture is skipped silently and pictureCallback is never
		// called.
		if (mPreview != null) {
			mPreview.capturePlain(filter, cropSquareIfNeed, pictureCallback);
		}
	}
	
	/**
	 * Captures an image with a shutter callback.
	 */
	@Deprecated
	public void capture(ShutterCallback shutter, CaptureFilter filter, PictureCallback pictureCallback){
		capture(shutter, filter, false, pictureCallback);
	}
	
	/**
	 * Captures an image with a shutter callback.
	 */
	@Deprecated
	public void capture(ShutterCallback shutter, CaptureFilter filter, boolean cropSquareIfNeed, PictureCallback pictureCallback){
		if (mPreview != null) {
			mPreview.captureWithShutter(shutter, filter, cropSquareIfNeed, pictureCallback);
		}
	}

	/**
	 * Captures an image in mute mode.
	 */
	public void captureMuteMode(CaptureFilter filter, boolean cropSquareIfNeed, int count, boolean isShowPreviewAfterFinish, boolean useGpuProcess){
		// count and useGpuProcess pass straight to the controller; nothing happens when none is
		// set.
		if (mPreview != null) {
			mPreview.captureMuted(filter, cropSquareIfNeed, count, isShowPreviewAfterFinish, useGpuProcess);
		}
	}
	
	/**
	 * Captures images in mute mode for a collection.
	 */
	public void captureMuteModeColl(CaptureFilter filter, int count, boolean cropSquareIfNeed, boolean isShowPreviewAfterFinish) {
		if (mPreview != null) {
			mPreview.captureCollection(filter, count, cropSquareIfNeed, isShowPreviewAfterFinish);
		}
	}

	/**
	 * Sets if camera preview should be shown
	 * 
	 * @param flag true to disable preview, while false will not disable preview
	 */
	public void setDisablePreview(boolean flag) {
		// Affects only later opens; a camera that is already open is not released here.
		mIsDisablePreview = flag;
		if (mGPUImage != null) {
			mGPUImage.setDisablePreview(flag);
		}
	}

	public boolean isDisablePreview() {
		return mIsDisablePreview;
	}

	public GPUImageView getPreview() {
		return mGPUImage;
	}
	
	@Override
	public void release() {
		// Handler, controller and the view's camera helper are all dropped before super.release
		// runs.
		mHandler = null;
		removePreview();
		if (mGPUImage != null) {
			mGPUImage.setCameraHelper(null);
			mGPUImage = null;
		}
		mActivity = null;
		super.release();
	}

	/**
	 * Preview side of this view: it receives capture and preview calls and is handed the camera
	 * helper, or null when detached.
	 */
	public interface PreviewController {
	
		public void capturePlain(CaptureFilter filter, boolean cropSquareIfNeed, PictureCallback pictureCallback);
		
		public void captureWithShutter(ShutterCallback shutter, CaptureFilter filter, boolean cropSquareIfNeed, PictureCallback pictureCallback);
		
		public void captureMuted(CaptureFilter filter, boolean cropSquareIfNeed, int count, boolean isShowPreviewAfterFinish, boolean useGpuProcess);
		
		public void captureCollection(CaptureFilter filter, int count, boolean cropSquareIfNeed, boolean isShowPreviewAfterFinish);
		
		public void startPreview2();

		public void restartPreview2();

		public void stopPreview2();
		
		public void setStopFlag2(boolean flag);
		
		public void setCameraHelper(CameraController helper);
	}
	
	/**
	 * Each method gets the input bitmap and its result bitmap; how the two answers are combined is
	 * up to the controller.
	 */
	public interface CaptureFilter{
		public boolean accept(Bitmap input, Bitmap inputResult);
		
		public boolean reject(Bitmap input, Bitmap inputResult);
	}
}
