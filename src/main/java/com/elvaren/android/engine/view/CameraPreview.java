/*
 * Drives a camera preview through a CameraController, leaving the surface work to subclasses
 * through startPreviewTry and removePreview. Opening is asynchronous: openCamera hands the request
 * to requestOpen, which posts the open to mHandler, and a successful open posts a
 * CameraOpenMessage on the EventBus. startPreview starts at once when the controller reports open;
 * otherwise it reschedules itself every 100 ms through mStartPreviewRunnable.
 * reopenCameraOnBackground releases and reopens the camera on its own thread while holding this
 * object's monitor, and start requests that arrive meanwhile are recorded in mIsRequestCameraStart
 * and replayed when it finishes. After release sets mIsRelease, queued opens and reopens return
 * without touching the camera.
 */
package com.elvaren.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.camera.CameraFactory;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;

public abstract class CameraPreview {
	protected MessageHandler mHandler = null;
	protected abstract void startPreviewTry();
	protected abstract void removePreview();

	/**
	 * Created by CameraFactory in both constructors and never reassigned here; stopPreview,
	 * releaseCamera and the start methods use it without a null check.
	 */
	protected CameraController mCameraHelper = null;
	public CameraController getCameraHelper() {
		return mCameraHelper;
	}

	/**
	 * True from the start of reopenCameraOnBackground until its reopen finishes or throws; while
	 * it is set, the start methods only record a request instead of touching the camera.
	 */
	private boolean mIsCameraReopening = false;
	/**
	 * Set by a start method that arrived during a reopen, and read by the reopen thread to start
	 * the deferred preview; each start call clears it first.
	 */
	private boolean mIsRequestCameraStart = false;
	/**
	 * When true, a queued open returns early if the controller already reports open, so repeated
	 * requests do not reopen the camera.
	 */
	private boolean mIsCheckOpenOverlap;
	/**
	 * Set only by release; checked before queuing an open, again inside the queued runnable, and
	 * in the reopen thread.
	 */
	private boolean mIsRelease;

	/**
	 * Empty event posted on the EventBus after each successful open from requestOpen.
	 */
	public static class CameraOpenMessage {
	}

	public interface CameraReopenedListener {
		public abstract void onCameraReopened();
	}

	public CameraPreview(Context context, int cameraId) {
		initialize(context, cameraId);
	}

	private void initialize(Context context, int cameraId) {
		mCameraHelper = CameraFactory.create(context);
		mCameraHelper.setCameraId(cameraId);
	}

	public CameraPreview(Context context, int cameraId, MessageHandler handler) {
		initialize(context, cameraId, handler);
	}

	private void initialize(Context context, int cameraId, MessageHandler handler) {
		mCameraHelper = CameraFactory.create(context);
		mCameraHelper.setCameraId(cameraId);
		this.mHandler = handler;
	}

	public void setCameraId(int cameraId) {
		if (mCameraHelper != null) {
			mCameraHelper.setCameraId(cameraId);
		}
	}

	public void setCamera(Camera camera) {
		if (mCameraHelper != null) {
			mCameraHelper.setCamera(camera);
		}
	}

	/**
	 * Does nothing when cameraId equals the current id. The open is only queued, so startPreview
	 * can find the camera still closed and fall into its 100 ms retry until the open completes.
	 */
	public void switchCamera(int cameraId) throws Exception {
		if (mCameraHelper != null) {
			if (mCameraHelper.getCameraId() != cameraId) {
				releaseCamera();
				openCamera(cameraId);
				startPreview();
			}
		}
	}

	/**
	 * With isRelease the camera is closed, and startPreviewOnly queues an open with the
	 * controller's stored id; otherwise only the preview stops, and the still-open camera is
	 * restarted after onActivitySetting.
	 */
	public void changeCameraRatio(CameraReopenedListener listener, boolean isRelease) throws Exception {
		if (mCameraHelper != null) {
			if (isRelease) {
				releaseCamera();
			} else {
				stopPreview();
			}
			startPreviewOnly(true, listener);
		}
	}

	public void changeCameraRatio(int cameraId, CameraReopenedListener listener) throws Exception {
		if (mCameraHelper != null) {
			releaseCamera();
			startPreviewOnly(true, cameraId, listener);
		}
	}

	/**
	 * Creates the OpenCameraThread on first use and passes the request under that thread object's
	 * monitor; the open runs later, when mHandler runs the posted runnable, so this returns before
	 * the camera is open.
	 */
	public void openCamera(int cameraId) throws Exception {
		if (mThread == null) {
			try {
				Log2.Logger2.e("camera make open thread");
				mThread = new OpenCameraThread("");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (mThread) {
			Log2.Logger2.e("camera open request");
			mThread.requestOpen(cameraId);
		}

	}

	public boolean isOpenedCamera() {
		if (mCameraHelper != null) {
			return mCameraHelper.isOpened();
		} else {
			return false;
		}
	}

	public void openCameraFromPerm() throws Exception {
		if (mCameraHelper != null) {
			if (!mCameraHelper.isOpened()) {
				openCamera(mCameraHelper.getCameraId());
			}
		}
	}

	/**
	 * Returns at once if a reopen is already running or after release.
	 */
	public void reopenCameraOnBackground() {
		if (mIsCameraReopening) {
			return;
		}

		if (mIsRelease) {
			return;
		}

		mIsCameraReopening = true;

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mIsRelease) {
					return;
				}

				try {
					// Holding this monitor blocks the synchronized start and stop methods until
					// both release and reopen are done; the open here is direct, not queued.
					synchronized (CameraPreview.this) {
						long t = System.currentTimeMillis();
						releaseCamera();
						mCameraHelper.openCamera(mCameraHelper.getCameraId());
						Log2.Logger2.e("relase camera " + (System.currentTimeMillis() - t));
						mIsCameraReopening = false;

						if (mIsRelease) {
							return;
						}

						// Replays a start that arrived during the reopen, using the listener
						// stored by startPreviewOnly; a deferred startPreview call leaves that
						// listener as it was.
						if (mIsRequestCameraStart) {
							Log2.Logger2.e("relase camera end - request start ");
							startPreviewOnly(true, mCameraReOpenedListener);
						}
					}
				} catch (Exception e) {
					// Clears the flag on failure so that later reopen requests are not refused.
					mIsCameraReopening = false;
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void releaseCamera() {
		stopPreview();

		synchronized (this) {
			mCameraHelper.release();
		}
	}

	public boolean startPreview() throws Exception {
		return startPreview(true);
	}

	/**
	 * Returns false only when EngineBase.deviceLevel is 0; true means the start was done, deferred
	 * to a running reopen, or scheduled for retry.
	 */
	public boolean startPreview(boolean reset) throws Exception {
		if (EngineBase.deviceLevel == 0) {
			return false;
		}
		if (mHandler != null) {
			// Drops any pending retry, so at most one is queued.
			mHandler.removeCallbacks(mStartPreviewRunnable);
		}
		mIsRequestCameraStart = false;
		synchronized (this) {
			if (mIsCameraReopening) {
				mIsRequestCameraStart = true;
				return true;
			}
			Log2.Logger2.e("comm check opend camera : " + mCameraHelper.isOpened() + " " + mCameraHelper.getCameraId());
			if (mCameraHelper.isOpened()) {
				if (reset) {
					onActivitySetting();
				}
				startPreviewTry();
			} else {
				// Saved so the retry runnable repeats the call with the same reset flag; without a
				// handler nothing is retried, and the call still returns true.
				mIsReset = reset;

				// Camera not open yet: retry shortly
				if (mHandler != null) {
					mHandler.removeCallbacks(mStartPreviewRunnable);
					mHandler.postDelayed(mStartPreviewRunnable, 100);
				}
			}
		}

		return true;
	}

	public boolean startPreviewOnly(boolean reset) throws Exception {
		return startPreviewOnly(reset, null);
	}

	/**
	 * If the camera is closed, openCamera only queues the open, so the isOpened check just after
	 * can still fail and skip startPreviewTry, while the listener is still called.
	 */
	public boolean startPreviewOnly(boolean reset, CameraReopenedListener listener) throws Exception {
		Log2.Logger2.e("Marco1 startPreview only");
		if (EngineBase.deviceLevel == 0) {
			return false;
		}
		mIsRequestCameraStart = false;
		synchronized (this) {
			if (mIsCameraReopening) {
				mCameraReOpenedListener = listener;
				mIsRequestCameraStart = true;
				return true;
			}

			Log2.Logger2.e("check opend camera : " + mCameraHelper.isOpened() + " " + mCameraHelper.getCameraId());
			if (!mCameraHelper.isOpened()) {
				openCamera(mCameraHelper.getCameraId());
			}

			Log2.Logger2.e("Marco startPreview : " + mCameraHelper.isOpened() + " / " + reset);
			if (mCameraHelper.isOpened()) {
				if (reset) {
					onActivitySetting();
				}
				startPreviewTry();
			}

			if (listener != null) {
				listener.onCameraReopened();
			}
		}
		return true;
	}

	public boolean startPreviewOnly(boolean reset, int cameraId, CameraReopenedListener listener) throws Exception {
		if (EngineBase.deviceLevel == 0) {
			return false;
		}
		mIsRequestCameraStart = false;
		synchronized (this) {
			if (mIsCameraReopening) {
				mCameraReOpenedListener = listener;
				mIsRequestCameraStart = true;
				return true;
			}

			Log2.Logger2.e("check opend camera : " + mCameraHelper.isOpened() + " " + mCameraHelper.getCameraId());
			if (!mCameraHelper.isOpened()) {
				openCamera(cameraId);
			}

			if (mCameraHelper.isOpened()) {
				if (reset) {
					onActivitySetting();
				}
				startPreviewTry();
			}

			if (listener != null) {
				listener.onCameraReopened();
			}
		}
		return true;
	}

	/**
	 * Starts only an already open camera, with no onActivitySetting, open or retry; false means
	 * the device level is 0 or the camera is closed.
	 */
	public boolean startPreviewOnly() throws Exception {
		Log2.Logger2.e("Marco1 startpreview only");
		synchronized (this) {

			if (EngineBase.deviceLevel == 0) {
				return false;
			}

			if (!mCameraHelper.isOpened()) {
				return false;
			}

			Log2.Logger2.e("check opend camera : " + mCameraHelper.isOpened() + " " + mCameraHelper.getCameraId());
			startPreviewTry();
		}
		return true;
	}

	public void stopPreview() {
		synchronized (this) {
			mCameraHelper.stopPreview();
			Log2.Logger2.e("stopPreview ");
		}
	}

	public abstract void setHandler(MessageHandler handler);

	public abstract void restartPreview();

	public abstract void setActNHandler(Activity a, MessageHandler handler);

	public abstract boolean isPreviewing();

	private boolean mIsReset = false;

	private Runnable mStartPreviewRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Log2.Logger2.e("comm check retry startpreview");
				// startPreview reschedules this runnable while the camera is still closed; an
				// exception is caught and not rethrown, and no new post follows it.
				startPreview(mIsReset);
			} catch (Exception e) {
				Throwable t = new Throwable(e);
			}
		}
	};

	/**
	 * The retry is removed before the handler is nulled, and mIsRelease makes any open runnable
	 * that runs later, or a reopen in flight, return early.
	 */
	public void release() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStartPreviewRunnable);
		}
		mCameraHelper.destroy();
		this.mHandler = null;
		if (mThread != null) {
			mThread.quit();
		}
		mThread = null;
		mIsRelease = true;
	}

	public void onActivitySetting() {

	}

	public void releaseHandler() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStartPreviewRunnable);
		}
	}

	private CameraReopenedListener mCameraReOpenedListener;
	private OpenCameraThread mThread = null;

	/**
	 * A started HandlerThread whose requestOpen posts the open work to the outer mHandler, not to
	 * its own looper.
	 */
	private class OpenCameraThread extends HandlerThread {
		public OpenCameraThread(String name) throws InterruptedException {
			super(name);
			start();
		}

		/**
		 * On failure the thread is interrupted and onFailedOpenCamera receives the exception text;
		 * signalDone runs after success and after failure.
		 */
		public void requestOpen(final int cameraId) throws Exception {
			Log2.Logger2.e("openCameraThread : " + mIsRelease + " / " + mIsCheckOpenOverlap + " / " + mCameraHelper.isOpened());
			if (mIsRelease) {
				return;
			}
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mIsRelease) {
						return;
					}
					if (mIsCheckOpenOverlap) {
						if (mCameraHelper.isOpened()) {
							return;
						}
					}
					try {
						Log2.Logger2.e("thread open start " + cameraId);
						mCameraHelper.openCamera(cameraId);
						sendCameraOpenMessage();
						Log2.Logger2.e("thread open end " + cameraId);
					} catch (Exception e) {
						Log2.Logger2.e("thread open error : " + e.toString());
						interrupt();
						onFailedOpenCamera(e.toString());
					}
					signalDone();
				}

			});
		}

		/**
		 * Wakes one thread waiting on this thread object's monitor.
		 */
		synchronized void signalDone() {
			this.notify();
		}
	}

	/**
	 * Called from the queued open when openCamera throws; empty here.
	 */
	public void onFailedOpenCamera(String msg) {

	}

	public void setCheckCameraOpenOverlap(boolean checkOverlap) {
		this.mIsCheckOpenOverlap = checkOverlap;
	}

	public void sendCameraOpenMessage() {
		EventBus.getInstance().post(new CameraOpenMessage());
	}
}
