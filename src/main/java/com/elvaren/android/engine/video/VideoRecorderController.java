/*
 * Runs one recording session as a state machine over RecStatus that moves forward only inside the
 * per-frame call. startRecording2 sets SIGNAL_START, and the next frame call sets up either the
 * VideoEncoder path or the FFmpegMuxThread path with an EncodeWorker. It then finishes init on a
 * background thread, waits out the touch delay and starts recording. In the loop state each frame
 * gets pause handling, a pts relative to the first frame, limit checks, and is then rendered or
 * queued. stopRecording2 or a limit sets SIGNAL_END, after which a thread stops the encoders and
 * the audio thread and returns the status to RECORDING_OFF. The GL caller, the init and stop
 * threads and the handler share the status and pause fields, guarded by the frameLock and
 * pauseToggleCounter monitors.
 */
package com.elvaren.android.engine.video;

import android.opengl.GLES20;
import android.util.Log;

import com.elvaren.android.engine.base.common.DeviceInfo;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.base.common.TextureCoords;
import com.elvaren.android.engine.base.ogles.GLContext;
import com.elvaren.android.engine.base.ogles.util.FrameBufferSet;
import com.elvaren.android.engine.base.ogles.util.GLWorker;
import com.elvaren.android.engine.base.ogles.util.WorkQueue;
import com.elvaren.android.engine.video.encode.AudioEncoder;
import com.elvaren.android.engine.video.encode.VideoEncoder;
import com.elvaren.android.engine.video.encode.VideoEncoderCore;
import com.elvaren.android.engine.video.gl.render.FrameRenderer;
import com.elvaren.android.engine.video.gl.render.RenderInput;
import com.elvaren.android.engine.video.gl.render.RenderSurface;
import com.elvaren.android.engine.video.jni.NativeGL;
import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.EncoderOptions;
import com.elvaren.android.engine.video.model.FrameInfo;
import com.elvaren.android.engine.video.model.FrameSize;
import com.elvaren.android.engine.video.model.RecStatus;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.video.model.TexFrameStorage;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VideoRecorderController {
	/**
	 * Tells the caller whether the frame was consumed; in the loop state a null input still counts
	 * as written.
	 */
	public static enum FrameWriteResult {
		NOT_WRITTEN,				// 그리지 않음. queue에 넣지도 않음. 등의 이유로 그리지 않고 skip된 경우
		WRITTEN_AND_ENCODED,		// queue에 넣었거나 encoder로 넘긴 경우
	}
	
	/**
	 * Moves RECORDING_OFF, SIGNAL_START, INIT_CALLED, INIT_DONE_AND_TIMER_NOT_SET,
	 * INIT_DONE_AND_TIMER_SET, RECORDING_IN_LOOP, SIGNAL_END and back to RECORDING_OFF;
	 * isRecording and stopRecording2 compare getCode ranges, so they rely on the codes rising in
	 * that order.
	 */
	private RecStatus recStatus;
	private FFmpegMuxThread ffmpegRecorder;
	private VideoEncoder swEncoder;
	private boolean useSoftwareEncoder;
	
	private AudioRecorderThread mediaThread;
	private AudioEncoder surfaceEncoder;
	
	/**
	 * Each pause field holds either a negative sentinel below or a frame timestamp; both at
	 * STATE_PAUSED means nothing is paused or pending.
	 */
	private volatile long pauseStartTime ;
	private volatile long pauseEndTime ;
	private StopMode stopMode;
	
	/**
	 * The sentinels are negative so they never equal a positive timestamp, which is what the
	 * pauseStartTime > 0 checks depend on.
	 */
	private final int STATE_NONE = -1;
	private final int STATE_PAUSE_REQUESTED = -2;
	private final int STATE_PAUSED = -3;
	
	private final boolean useMediaThread = false;
	
	private final static String TAG = "b";
	
	/**
	 * Output settings and counters, filled by setOutput and setTotalRecTime and reset by
	 * initRecorder2.
	 */
	private EncoderOptions recordContext;
	private long recStartTime;
	/**
	 * Compared against milliseconds elapsed since recStartTime; stopRecording2 zeroes it so a
	 * pending wait ends at the next frame.
	 */
	private long touchWaitTime;

	
	/**
	 * Monitor that serializes _recordFrame with the status writes made by the stop threads.
	 */
	private Object frameLock;
	/**
	 * Set when the SIGNAL_END thread is launched so later frames do not launch a second one;
	 * cleared together with RECORDING_OFF.
	 */
	private boolean processingStop;
	/**
	 * Enables the auto-stop checks on pts and frame count in the loop state.
	 */
	private boolean timeElapsedCheck;
	
	/**
	 * Counts pause toggles between frames and also serves as the monitor for the two pause fields.
	 */
	private AtomicInteger pauseToggleCounter;

	
	private ReentrantLock stopLock;
	private GLWorker encodeWorker;
	/**
	 * Capacity 10; carries frames and EOF markers to EncodeWorker.
	 */
	private WorkQueue<FrameInfo> frameQueue;
	
	private MessageHandler handler;
	/**
	 * Limits the RECORDING_OFF log to one in every 100 calls.
	 */
	private  int skipLogCounter = 0;
	/**
	 * setOutput and setTotalRecTime tolerate a null rCtx, but the recording path dereferences it,
	 * so a real context is needed before recording.
	 */
	public VideoRecorderController (EncoderOptions rCtx, MessageHandler msgHandler) {
		Log.v(TAG, "CandyRecorderController()");
		handler = msgHandler;
		recordContext = rCtx;
		pauseToggleCounter = new AtomicInteger(0);
		frameQueue = new WorkQueue<FrameInfo>(10);
		frameLock = new ReentrantLock();
		recStatus = RecStatus.RECORDING_OFF;
		stopLock = new ReentrantLock();
	}

	/**
	 * Must run before startRecording2; initRecorder2 rejects a zero width or height or a null
	 * video path.
	 */
	public void setOutput(String outVideo, String outAudio, int width, int height) {
		Log.d(TAG, "setOutput:WH:" + width + "/" + height);
		if (recordContext != null) {
			recordContext.outVideoPath = outVideo;
			recordContext.audioOutputPath = outAudio;
			recordContext.width = width;
			recordContext.height = height;
		}
	}
	/**
	 * A total of zero makes initRecorder2 fail.
	 */
	public void setTotalRecTime (long totalMS) {
		if (recordContext != null) {
			recordContext.totalRecTime = totalMS;
		}
	}
	/*
	 * stop 처리 중(SIGNAL_END)이면 RECORDING_OFF가 될 때까지 기다린 후 시작한다.
	 */
	public void startRecording2(final int wait_sec, final boolean use_sw_enc) {
		// Polls once per frame interval (1000 / fps ms, 33 ms at 30 fps) until the stop thread
		// sets RECORDING_OFF.
		while (recStatus == RecStatus.SIGNAL_END) {
			Log.d(TAG, "startRecording():RecStatus.SIGNAL_END => wait RECORDING_OFF");
			try {
				Thread.sleep(1000 / EncodeSettings.fps);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Any other status, such as a recording already starting or running, is left unchanged.
		if (recStatus == RecStatus.RECORDING_OFF) {
			Log.i(TAG, "startRecording():recStatus RECORDING_OFF => SIGNAL_START");
			// Only flags the start; the encoders are created on the next frame call, on the
			// caller's GL thread.
			recStatus = RecStatus.SIGNAL_START;
			touchWaitTime = wait_sec;
			// Anchor for the touch wait measured in the INIT_DONE_AND_TIMER_NOT_SET branch.
			recStartTime = System.currentTimeMillis();
			
			useSoftwareEncoder = use_sw_enc;
			// The audio thread feeds the AAC encoder only when the video goes to MediaCodec.
			EncodeSettings.useHwAac = use_sw_enc;
			// Default stop mode; stopRecording2 replaces it when it signals the end.
			stopMode = StopMode.FINISH;
			processingStop = false;
		} else {
			Log.w(TAG, "startRecording():Launch failed encoder already running = " + recStatus);
		}
	}
	
	/**
	 * Must be called for every frame, because the state advances only inside these calls; ctx is
	 * used when the encoders are created.
	 */
	public FrameWriteResult recordFrame(GLContext ctx, RenderInput fb, long frameTimeMillis, float filter_opacity) {
		return _recordFrame(ctx, fb, frameTimeMillis, filter_opacity);
	}
	
	/**
	 * STATE_NONE here acts as a pause request, which the loop replaces with the current frame
	 * timestamp.
	 */
	public void markPaused() {
		synchronized (pauseToggleCounter) {
			pauseStartTime = STATE_NONE;
		}
	}
	
	/**
	 * STATE_PAUSE_REQUESTED in pauseEndTime acts as a resume request, handled by the loop on the
	 * next frame.
	 */
	public void markResumed() {
		synchronized (pauseToggleCounter) {
			pauseEndTime = STATE_PAUSE_REQUESTED;
		}
	}
	
	/*
	 * Only signals the stop (auto stop, user cancel or user stop) and returns without waiting for the result.
	 * The stop lock prevents duplicate calls; it is released on the handler thread when the signal is sent.
	 */
	public void stopRecording2(final StopMode _stopMode) {
		Log2.Logger2.debug(TAG, "stopRecording():stopMode:" + _stopMode + " " + stopLock.isLocked() + " " + stopLock.isHeldByCurrentThread());
		// A second call while the lock is held returns at once, so concurrent stop calls drop out.
		if (stopLock.isLocked() || stopLock.isHeldByCurrentThread()) {
			Log2.Logger2.debug(TAG, "stopRecording():lock is taken");
			return;
		}
		stopLock.tryLock();
		
		// Only statuses from SIGNAL_START up to RECORDING_IN_LOOP can be stopped; RECORDING_OFF
		// and SIGNAL_END release the lock and return.
		if (!(RecStatus.SIGNAL_START.getCode() <= recStatus.getCode() && recStatus.getCode() <= RecStatus.RECORDING_IN_LOOP.getCode())) {
			Log2.Logger2.debug(TAG, "stopRecording():ignored due to recStatus:" + recStatus);
			// release stop lock
			try {
				if (stopLock.isHeldByCurrentThread()) {
					stopLock.unlock();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		
		Log2.Logger2.debug(TAG, "stopRecording():1a");
		// The wait and the stop run on a new thread so the caller is not blocked.
		new Thread() {
			@Override
			public void run() {
				Log2.Logger2.debug(TAG, "stopRecording():b");
				
				touchWaitTime = 0; // 혹시 touch중이면 빨리 끝내게.
				
				// A stop that arrives during init or the touch wait is held here until the loop
				// state is reached or the recording has ended. That way SIGNAL_END never overwrites
				// a status in the middle of init.
				while (RecStatus.SIGNAL_START.getCode() <= recStatus.getCode() && recStatus.getCode() < RecStatus.RECORDING_IN_LOOP.getCode()) {
					try {
						Log2.Logger2.debug(TAG, "wait video running for proper stop:recStatus:" + recStatus);
						Thread.sleep(1000 / EncodeSettings.fps);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				Log2.Logger2.debug(TAG, "stopRecording():2");				
				// Taken with frameLock so the status does not change in the middle of a frame
				// call; if init failed and the status fell back to RECORDING_OFF, nothing is set.
				synchronized (frameLock) {
					if (recStatus.getCode() == RecStatus.RECORDING_IN_LOOP.getCode()) {
						stopMode = _stopMode;
						recStatus = RecStatus.SIGNAL_END;
					}
				}
				Log2.Logger2.debug(TAG, "stopRecording():3");
				// Runs the SIGNAL_END branch now instead of waiting for the next rendered frame;
				// when the status is already RECORDING_OFF the call only logs.
				recordFrameFullOpacity(null, null, 0);
				
				Log2.Logger2.debug(TAG, "stopRecording():4");

				handler.post(new Runnable() {
					
					@Override
					public void run() {
						Log2.Logger2.debug(TAG, "stopRecording():5 " + stopLock.isHeldByCurrentThread());
						
						// release stop lock
						try {
							if (stopLock.isHeldByCurrentThread()) {
								stopLock.unlock();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				
			}
		}.start();
	
	}
	
	/**
	 * Stops the audio thread when audio threading is on and drops the queue; initRecorder2 clears
	 * frameQueue, so no recording can start after this call.
	 */
	public void release3 () {
		Log.i(TAG, "release()");
		if (mediaThread != null && EncodeSettings.useAudioThread) {
			mediaThread.signalStop2();
		}
		mediaThread = null;
		frameQueue.clear();
		frameQueue = null;
	}
	
	/**
	 * Returns if the recorder is currently recording or not.
	 * 
	 * @return True if recording, false if not.
	 */
	public boolean isRecording() {
		// Counts every init stage as recording, not just the loop state.
		int status = recStatus.getCode();
		return RecStatus.RECORDING_OFF.getCode() < status && status < RecStatus.SIGNAL_END.getCode();
	}
	
	/**
	 * Returns the number of frames that have been encoded.
	 * 
	 * @return The number frames.
	 */
	public int getEncodeCount() {
		// Counts loop-state frame calls since the last reset, including calls with a null input.
		return recordContext.encodeCount;
	}

	public FrameSize getFrameSize() {
		return new FrameSize(recordContext.width, recordContext.height);
	}
		
	/**
	 * Only counts; the loop applies it on the next frame, where an even count cancels out, so two
	 * quick taps change nothing.
	 */
	public void togglePause() {
		pauseToggleCounter.incrementAndGet();
	}
	
	/**
	 * This method computes whether the recorder will be paused after the next 
	 * toggle (if passed nextToggle=true) or if the recorder will be paused if not
	 * toggled (if passed nextToggle=false). 
	 *  
	 * @param nextToggle Whether to check status for the next toggle or 
	 * for future if current status is remained
	 * 
	 * @return True if it will be paused and false of not.
	 */
	public boolean computeFutureIsPaused (boolean nextToggle) {
		synchronized (pauseToggleCounter) {
			// A pending pause request still holds STATE_NONE, so it does not count as paused here.
			boolean recorderIsPaused = (pauseStartTime > 0 && pauseEndTime == STATE_PAUSED);
			boolean toggledOnce = (pauseToggleCounter.get() % 2 == 1);
			boolean result = false;
			
			// Example: paused, one pending toggle and nextToggle true gives false, because the
			// pending toggle will resume.
			if (nextToggle && toggledOnce) {
				result = (recorderIsPaused == false);
			} else {
				result = recorderIsPaused;
			}
			
			Log.d(TAG, "actualPaused:" + recorderIsPaused + " willChange:" + toggledOnce + " => futureIsPaused:" + result);
			
			return result;
		}
	}
	


	/*
	 * Runs on a background thread: resets the record context and creates the mux thread.
	 */
	private boolean initRecorder2 () {
		Log.i(TAG, "outW=" + recordContext.width + " outH=" + recordContext.height 
				+ " totalRecTime=" + recordContext.totalRecTime
				+ " mOutVideoPath=" + recordContext.outVideoPath
				+ " mOutAudioPath=" + recordContext.audioOutputPath
				);
		
		try {
			// Any missing field aborts init before state is touched.
			if (recordContext.width == 0 || recordContext.height == 0 || recordContext.outVideoPath == null
					|| recordContext.totalRecTime == 0) {
				Log.w(TAG, "initRecorder(): rCtx data not fullfilled");
				return false;
			}

			frameQueue.clear();
			
			// -1 makes the first loop frame set the first-frame time.
			recordContext.firstFrameTime = -1;
			recordContext.pausedTime = 0;
			recordContext.encodeCount = 0;
			// Both at STATE_PAUSED is the idle pause state that canPause requires.
			pauseStartTime = STATE_PAUSED;
			pauseEndTime = STATE_PAUSED;
			
			surfaceEncoder = null;

			// The mux thread is only built here; startSwEncoding starts it once the touch wait has
			// ended.
			if (!useSoftwareEncoder) {
				final boolean hasAudio = EncodeSettings.hasAudio();
				ffmpegRecorder = new FFmpegMuxThread(
						recordContext.outVideoPath,
						new FrameSize(recordContext.width, recordContext.height),
						(hasAudio ? -1 : EncodeSettings.recTimeLimit),  // video만인 경우에만 video 종료 시간을 설정한다.
						EncodeSettings.fps,
						(hasAudio ? FFmpegMuxThread.MuxMode.AUDIO_VIDEO : FFmpegMuxThread.MuxMode.VIDEO_ONLY),
						true);
			}
			
			Log.i(TAG, "Init done. mRecStatus = RecStatus.INIT_DONE_AND_TIMER_NOT_SET");
			// This status lets the next frame call enter the touch wait.
			recStatus = RecStatus.INIT_DONE_AND_TIMER_NOT_SET;
	

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// The auto-stop checks are off on 64-bit devices with audio and on in every other case.
		if (DeviceInfo.is64BitArch() && EncodeSettings.hasAudio()) {
			timeElapsedCheck = false;
		} else {
			timeElapsedCheck = true;
		}
		Log.d(TAG, "mCondCheckTimeElapse:" + timeElapsedCheck);
		
		return true;
	}

	/**
	 * Synchronous hand-off: offerLastBlocking waits while the queue is full, then runLoop(false)
	 * takes one entry and draws it on this thread. An interrupt drops the frame.
	 */
	private void enqueueFrameInfo(RenderInput fb, long timeStampMillis) {
		Log.i(TAG, "enqueueFrameInfoForEncoding");
		
		try {
			FrameInfo info = new FrameInfo();
			info.set(timeStampMillis, false, false, fb);
			
			Log.v(TAG, "mInfoEncodingBridge.offerLast2(info); ++++");
			frameQueue.offerLastBlocking(info);
			
			encodeWorker.runLoop(false);
		} catch (InterruptedException e) {
			Log.i(TAG, "InterruptedException");
		}
	}

	private void startSwEncoding () {
		Log.i(TAG, "startSWFFmpegEncoding()");
		// Starts the mux thread created in initRecorder2.
		ffmpegRecorder.start();
	}

	private void sendEndOfStream () {
		// send empty frame with EOS flag set.
		try {
			final FrameInfo info = new FrameInfo();
			info.markEof();
			
			Log.i(TAG, "mInfoEncodingBridge.put(EOF)");
			int wait_cnt = EncodeSettings.bufferCount;
			// Puts bufferCount EOF markers; put blocks while the queue is full.
			while (wait_cnt-- > 0) {
				frameQueue.put(info);
			}
			
			// runLoop returns true only after a normal frame, so a real frame still ahead of the
			// EOF here is treated as an error.
			if (encodeWorker.runLoop(false)) {
				throw new RuntimeException("EOF processing result should stop repeat!");
			}
			encodeWorker.glRelease();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void stopAvThreads(StopMode stopMode) {
		Log.i(TAG, "SIGNAL_END:thread:stopAVThreads():stopMode:" + stopMode + " 1a ++++");
		// The VideoEncoder path stops through its own encoder; the other path drains EOF, waits
		// for the muxer and then for the mux thread, in that order.
		if (useSoftwareEncoder) {
			swEncoder.stop(stopMode);
		} else {
			Log.v(TAG, "SIGNAL_END:thread:swEnd:1aa");

			sendEndOfStream();
			Log.v(TAG, "SIGNAL_END:thread:swEnd:1ab");
			FFmpeg.waitMuxEnd();
			Log.v(TAG, "SIGNAL_END:thread:swEnd:1ac");

			ffmpegRecorder.awaitFinish();
			Log.v(TAG, "SIGNAL_END:thread:swEnd:1ad");

		}
		Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1b");
		if (mediaThread != null) {
			// The audio thread is told to stop only on cancel or when audio is on; in every case
			// it is joined.
			if ((stopMode == StopMode.CANCEL || EncodeSettings.hasAudio())) {
				mediaThread.signalStop2();
			}
			Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1c");
			try {
				mediaThread.join();				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1d ----");
	}
	
	/**
	 * Used by the stop path, which passes a null ctx and input.
	 */
	private FrameWriteResult recordFrameFullOpacity(GLContext ctx, RenderInput fb, long timeStampMillis) {
		return _recordFrame(ctx, fb, timeStampMillis, 1.0F);
	}
	
	/*
	 * stopRecording에서는 fb=null로 불러서 SIGNAL_END 처리를 한다.
	 */
	private FrameWriteResult _recordFrame (GLContext ctx, RenderInput fb, long timeStampMillis, float filter_opacity) {
		// The whole body runs under frameLock, which the stop threads also take before they change
		// the status.
		synchronized (frameLock) {
		
		FrameWriteResult result = FrameWriteResult.NOT_WRITTEN;
		if (recStatus != RecStatus.RECORDING_OFF) {
			Log.d(TAG, "_recordFrame():mRecStatus:" + recStatus);
			
			// figure out when to init/start
			if (recStatus == RecStatus.SIGNAL_START) {
				// Set flag so no more frames gets passed through until ready for those
				recStatus = RecStatus.INIT_CALLED;
				
				Log.i(TAG, "1a - init");

				if (handler != null)
					handler.sendEmptyMessage(5890);
				
				// mkdir creates only the last directory level.
				File fileDir = new File(EncodeSettings.WORK_DIR);
				if (!fileDir.exists()) {
					fileDir.mkdir();
				}

				// The VideoEncoder starts synchronously with the caller's GL context; the
				// AudioEncoder shares its encoder core when audio is on.
				if (useSoftwareEncoder) {
					swEncoder = new VideoEncoder();			
					swEncoder.start(recordContext.outVideoPath, recordContext.width, recordContext.height, EncodeSettings.fps, ctx, handler);

					if (EncodeSettings.hasAudio()) {
						this.surfaceEncoder = new AudioEncoder(swEncoder.getEncoderCore(), handler);
					}
				}
					
				// The audio thread is created before the init thread so that the failure path can
				// stop it.
				if (EncodeSettings.useAudioThread) {
					mediaThread = new AudioRecorderThread(recordContext, EncodeSettings.hasAudio(), surfaceEncoder);
					mediaThread.start();
				}
				// init runs on a background thread; frames are skipped until it finishes
				 new Thread () {
					 public void run() {
						Log.i(TAG, "thread:initRecorder");
						if (initRecorder2() == false) {
							// The audio thread started above would keep the microphone until released;
							// it is stopped once running, as its start would overwrite an earlier stop.
							if (mediaThread != null) {
								mediaThread.waitForHwReady();
								mediaThread.signalStop2();
							}
							if (handler != null)
								handler.sendMessage(handler.obtainMessage(6050, "init failed!"));
							recStatus = RecStatus.RECORDING_OFF;
						}
					 }
				 }.start();
				 // GL setup runs on the caller's thread, so the worker's GL objects belong to this
				 // context, and enqueueFrameInfo later draws on the same thread.
				 if (!useSoftwareEncoder) {
					 encodeWorker = new EncodeWorker(0);
					 encodeWorker.glPrepare();
				 }
				 
				 EncodeSettings.nullFrameCount = EncodeSettings.droppedFrameCount = EncodeSettings.delayedFrameCount = 0;
					
				// The triggering frame is skipped; the next frames are skipped until init sets
				// INIT_DONE_AND_TIMER_NOT_SET.
				result = FrameWriteResult.NOT_WRITTEN;
			}
			
			else if (recStatus == RecStatus.INIT_DONE_AND_TIMER_NOT_SET) {
				// Example: touchWaitTime 3000 and a frame 1200 ms after start gives 1200 < 3000,
				// so it returns NOT_WRITTEN; the first frame at 3000 ms or later goes on.
				long waitTime = System.currentTimeMillis() - recStartTime;
				Log.d(TAG, "touchWaitTime:" + waitTime);
				if (waitTime < touchWaitTime) {
					Log.i(TAG, "1b - touch and wait");
					return result;
				}

				resetEncodeCount();
				
				// Start recording
				if (EncodeSettings.useAudioThread) {
					Log.i(TAG, "1c - set timer wait audio HW");
					// Blocks this frame call until the audio hardware is ready, then starts audio
					// capture.
					mediaThread.waitForHwReady();
					Log.i(TAG, "1d - run audio : audioThread" + this.mediaThread);
					mediaThread.resumeRecording();
				}
				
				if (!useSoftwareEncoder) {
					startSwEncoding();
				}

				recStatus = RecStatus.INIT_DONE_AND_TIMER_SET;
				Log.i(TAG, "1e - RecStatus.INIT_DONE_AND_TIMER_SET");
				
				result = FrameWriteResult.NOT_WRITTEN;
				
				// The status reaches RECORDING_IN_LOOP within this same call, and the independent
				// if below then encodes this frame.
				recStatus = RecStatus.RECORDING_IN_LOOP;

				if (handler != null) {
					handler.sendEmptyMessage(5891);
					handler.sendEmptyMessage(6030);
					handler.sendEmptyMessage(5880);
				}
			}
			
			if (recStatus == RecStatus.RECORDING_IN_LOOP) {
				recStatus = RecStatus.RECORDING_IN_LOOP;
				Log.i(TAG, "2 - rCtx.encodeCnt:" + recordContext.encodeCount);

				// The first loop frame's timestamp becomes pts zero.
				if (recordContext.firstFrameTime < 0) {
					Log.d(TAG, "update firstTime:" + recordContext.firstFrameTime + " => " + timeStampMillis);
					recordContext.firstFrameTime = timeStampMillis;
				}
				
				// Update pause status if pause button was pressed
				synchronized (pauseToggleCounter) {
					// getAndSet(0) consumes every pending toggle; an odd count means one net flip.
					boolean toggleCounter = (pauseToggleCounter.getAndSet(0) % 2 == 1);
					
					if (toggleCounter) {
						boolean canPause = (pauseStartTime == STATE_PAUSED && pauseEndTime == STATE_PAUSED);
						// pauseStartTime > 0 means at least one frame was recorded before the pause
						boolean canResume = (pauseStartTime > 0 && pauseEndTime == STATE_PAUSED);
						
						if (canPause) {
							markPaused();
						} else if (canResume) {
							markResumed();
						} else {
							// Neither state allows a toggle, as when a pause began at timestamp 0
							// or below, so pauseStartTime is not > 0.
							throw new RuntimeException("exception!");
						}
					}
					
					// Check if pause was pressed
					if (pauseStartTime == STATE_NONE) {
						// Set the start time of the pause ...
						pauseStartTime = timeStampMillis;
						if (mediaThread != null)
							mediaThread.pauseAndWait();
						
						if (handler != null)
							handler.sendEmptyMessage(6040);
					}
					
					// Check if resume was pressed
					if (pauseEndTime == STATE_PAUSE_REQUESTED) {
						if (mediaThread != null)
							mediaThread.resumeAndWait();
						
						// Set the end time
						pauseEndTime = timeStampMillis;
						// Increment the total paused time
						recordContext.pausedTime += (pauseEndTime - pauseStartTime);
						Log.d(TAG, "Paused time:" + recordContext.pausedTime);
						
						pauseEndTime = STATE_PAUSED;
						pauseStartTime = STATE_PAUSED;
						
						if (handler != null)
							handler.sendEmptyMessage(6041);
						
					}
					
					// If paused we don't continue with the rest
					if (pauseStartTime != STATE_PAUSED) {
						Log.d(TAG, "Video Paused...");
						return FrameWriteResult.NOT_WRITTEN;
					}
				}
				
				// consider paused pts. 
				long pts = timeStampMillis - recordContext.pausedTime;
				// also consider video first time
				pts -= recordContext.firstFrameTime;
				
				if (timeElapsedCheck && (pts > EncodeSettings.recTimeLimit)) {
					Log.i(TAG, "auto SIGNAL_END by recTime end:" + pts);
					// Only sets the status; this frame can still be encoded below, and the
					// SIGNAL_END branch runs on the next call.
					recStatus = RecStatus.SIGNAL_END;
				}
				
				// Once the count reaches recTimeLimit * fps, this frame is neither encoded nor
				// counted and the result stays NOT_WRITTEN.
				if (timeElapsedCheck && recordContext.encodeCount >= (EncodeSettings.recTimeLimit * EncodeSettings.fps)) {
					Log.i(TAG, "auto SIGNAL_END by frameNum:" + recordContext.encodeCount);
					recStatus = RecStatus.SIGNAL_END;
				} else {
					if (fb == null) {
						Log.w(TAG, "fb is null (exceed totalFrame = FPS*REC_TIME_SEC)");
						EncodeSettings.nullFrameCount++;
						result = FrameWriteResult.WRITTEN_AND_ENCODED;
					} else {
						Log.i(TAG, "encode queueing pts:" + pts);
						if (useSoftwareEncoder) {
							swEncoder.renderFrame(fb, recordContext.width, recordContext.height, pts, filter_opacity);
						} else {
							// pts is in milliseconds from the first frame; EncodeWorker converts
							// it to a frame index.
							enqueueFrameInfo(fb, pts);
						}
						result = FrameWriteResult.WRITTEN_AND_ENCODED;
					}
					
					incrementEncodeCount();
					Log.d(TAG, "done - encodeCnt:++getEncodeCnt():" +  getEncodeCount());
				}
			}
	        else if (recStatus == RecStatus.SIGNAL_END) {
	        	// Frames that arrive while the stop thread runs are skipped with NOT_WRITTEN.
	        	if (processingStop) {
	        		Log.i(TAG, "SIGNAL_END:mIsProcessingStop:true => ignore");
	        		return result;
	        	}
	        	
				Log.i(TAG, "SIGNAL_END ++++ :mStopMode:" + stopMode);
				processingStop = true;
				// The blocking stop runs on its own thread, so this frame call returns without
				// waiting.
				new Thread() {
					 public void run() {
						 Log.i(TAG, "SIGNAL_END:thread 0 ++++");
						 
						 if (handler != null) {
							 handler.sendEmptyMessage(5881);
							 handler.sendEmptyMessage(5882);
						 }
						 
						 stopAvThreads(stopMode);
						 
						 if (stopMode == StopMode.CANCEL) {
							 if (handler != null)
								 handler.sendEmptyMessage(5883);
						} else {
							if (useSoftwareEncoder) {
								// In the VideoEncoder path a finished recording also waits,
								// polling every 50 ms, until the muxer reports that it has
								// stopped.
								while (VideoEncoderCore.isMuxerStarted()) {
									Log.d(TAG, "wait muxer ended...");
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							
							if (handler != null) {
								handler.sendEmptyMessage(5883);
								handler.sendEmptyMessage(5885);
							}
						 }
							 
							Log.i(TAG, "SIGNAL_END:thread 3");			
							 
							synchronized (frameLock) {
								// Going back to RECORDING_OFF under frameLock releases the wait
								// loop in startRecording2.
								recStatus = RecStatus.RECORDING_OFF;
								processingStop = false;
							};
							Log.i(TAG, "SIGNAL_END:thread 4 ----");

					 }
				}.start();
				
				Log.v(TAG, "SIGNAL_END ---");
			
			}

		} else {
			if (skipLogCounter++ %100 == 0) {
				Log.d(TAG, "_recordFrame:RECORDING_OFF skip processing");
			}
		}
		return result;
		}
	}

	//////////////////////////////////////////////////////
	// encode count
	private void resetEncodeCount () {
		recordContext.encodeCount = 0;
	}
	
	private void incrementEncodeCount () {
		recordContext.encodeCount++;
	}
	
	/**
	 * Draws each queued texture into an offscreen frame buffer, renders that onto a RenderSurface
	 * and reads the pixels into FFmpeg's native video pool.
	 */
	private class EncodeWorker implements GLWorker {
		String tag = EncodeWorker.class.getSimpleName();
		FrameBufferSet glHelper;
		FrameRenderer frameRenderer;
		RenderSurface renderSurface;
		FloatBuffer vertexBuffer;
		FloatBuffer textureBuffer;
		
		boolean finished;
		int base;
		
		public EncodeWorker (int baseIndex) {
			base = baseIndex;
			finished = false;
		}
		
		@Override
		public void glPrepare () {
			Log.d(tag, "glWorkPre:base:" + base + "threadId:" + android.os.Process.myTid() + " ++++");
			FrameBufferSet.checkGlError("pre");
			glHelper = new FrameBufferSet();
			frameRenderer = new FrameRenderer();
			renderSurface = new RenderSurface();

			Log.d(tag, "glWorkPre:01");
			renderSurface.create();
			frameRenderer.init();
			renderSurface.setSize(recordContext.width, recordContext.height);
			Log.d(tag, "glWorkPre:02");
			
			// input texture
			glHelper.create(recordContext.width, recordContext.height, false, EncodeSettings.bufferCount);
			FrameBufferSet.checkGlError("post");
			
			Log.d(tag, "glWorkPre:03");
			// Direct, native-order buffers of 4 bytes per float, as GL needs for client-side
			// vertex data.
			vertexBuffer = ByteBuffer
					.allocateDirect(EncodeSettings.vertexCoords.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			textureBuffer = ByteBuffer
					.allocateDirect(TextureCoords.TEXTURE_COORDS.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			
			Log.d(tag, "glWorkPre:04");
			vertexBuffer.clear();
			vertexBuffer.put(EncodeSettings.vertexCoords).position(0);
			textureBuffer.clear();
			textureBuffer.put(
					TextureCoords.getRotated(Rotation.NORMAL, false, false))
					.position(0);
			
			Log.d(tag, "glWorkPre:05");
			FrameBufferSet.checkGlError("vertex");

			Log.d(tag, "glWorkPre:base:" + base + " ----");
		}
		
		/*
		 * Returns true when the last frame taken was a normal frame,
		 * false after an EOF frame or an interrupt.
		 */
		@Override
		public boolean runLoop (boolean repeat) {
			// With repeat false it takes exactly one entry, blocking while the queue is empty.
			boolean done = false;
			boolean interrupted = false;
			do {
				try {
					FrameInfo info = frameQueue.takeFirst();
					FrameInfo.FrameType frameType = info.getType();

					// Any non-NORMAL type, EOF included, ends the loop.
					if (frameType != FrameInfo.FrameType.NORMAL) {
						done = true;
					}
					if (frameType == FrameInfo.FrameType.NORMAL) {
						Log.i(tag, base + ":Normal Frame");
						
						long startMillis = System.currentTimeMillis();
						// First pass draws the input texture into frame buffer 0; second pass
						// draws that texture onto the render surface.
						glHelper.bind(0);
						frameRenderer.draw(
								info.getRenderInput().getTextureId(), 
								vertexBuffer, textureBuffer,
								glHelper.getWidth(), glHelper.getHeight(), true);
						renderSurface.beginFrame();
				
						renderSurface.drawTexture(glHelper.getTexture(0), false);
						
						// Held across fetching the pool slot, reading the pixels and signalling,
						// so the mux side sees a complete frame; an interrupt here goes to the
						// catch without holding it.
						FFmpeg.muxLock.lockInterruptibly();
						
						long index = FFmpeg.getVideoSemiFrame();
						Log.d(tag, "encodeCnt:" + getEncodeCount() + " semiFrame:" + index);
						
						// Index 0 or -1, or a released pool, skips the pixel copy, but the input
						// is still returned below.
						if (index == 0) {
							Log.e(tag, "null addr");
						} else if (index == -1) {
							Log.e(tag, "encoder closed");
						} else if (FFmpeg.isMuxAlive() == 0) {
							Log.i(tag, "muxVideoPool is released (skip processing)");
						} else {
							long bufferPtrAddr = FFmpeg.VideoPoolGetBuffAddr(index);
							Log.d(tag, "working " + renderSurface.getWidth() + " " + renderSurface.getHeight() + " addr:" + bufferPtrAddr);

							// read the rendered frame straight into the native video pool buffer
							NativeGL.glReadPixels(0, 0, renderSurface.getWidth(), renderSurface.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bufferPtrAddr);
							
							// Example: timestamp 11000 ms at 30 fps gives round(330.0) = 330.
							int pts = Math.round(info.getTimestamp() * EncodeSettings.fps / 1000f);
							FFmpeg.setVideoPoolPts(pts);
							Log.d(tag, "setPts(C) ts:" + info.getTimestamp() + " fps:" + EncodeSettings.fps + " pts:" + pts);
							FFmpeg.signalVideoProduced();
						}
						FFmpeg.muxLock.unlock();
						
						RenderInput obj = info.getRenderInput();
						// Each normal frame's input goes back to storage, copied or not.
						TexFrameStorage.getInstance().returnInput(obj, false);
						renderSurface.endFrame();
						long endMillis = System.currentTimeMillis();
						
						Log.v(tag, base + "::glReadPixel:" + (endMillis - startMillis));
					} else if (frameType == FrameInfo.FrameType.EOF) { 

						Log.i(tag, base + ":EoF Frame");
						Log.i(tag, base + ":video got EOF - Send");
						// pts -1 tells the mux side the video stream has ended.
						FFmpeg.setVideoPoolPts(-1);
						FFmpeg.signalVideoProduced();
						Log.i(tag, base + ":videoThread fished");
					}
					
				} catch (InterruptedException e) {
					Log.i(tag, base + ":interrupt");
					interrupted = true;
					// An interrupt ends the loop and makes the result false.
					done = true;
				}
			} while (!done && !finished && repeat);
			
			if (repeat) {
				Log.i(tag, base + ":end EOF interrupt:" + interrupted);
			} else {
				Log.v(tag, "non repeat glWorkBody end");
			}
			
			return !done;
		}
		
		@Override
		public void glRelease () {
			glHelper.release();
			renderSurface.release();
			frameRenderer.release();
		}
	}
	
	
}
