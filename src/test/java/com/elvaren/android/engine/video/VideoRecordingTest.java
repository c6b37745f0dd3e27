/*
 * Drives video recording end to end against a temporary work folder, following each run through
 * the what codes its handler receives. VideoRenderer feeds camera frames through TexFrameStorage
 * into the recorder. VideoRecorderController is also driven directly, to check stop modes, start
 * delay, pause timing and a muxer that fails to start. Further tests cover an audio thread whose
 * file cannot be opened, the rules behind the frame rate and the blocking encode queue. Static
 * EncodeSettings and the device level are reset before each test, since every test shares them.
 * Recording work runs on other threads, so the tests poll with short sleeps and drain the main
 * looper.
 */
package com.elvaren.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elvaren.android.engine.video.VideoRecorderController.FrameWriteResult.NOT_WRITTEN;
import static com.elvaren.android.engine.video.VideoRecorderController.FrameWriteResult.WRITTEN_AND_ENCODED;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import com.elvaren.android.engine.base.common.DeviceInfo;
import com.elvaren.android.engine.base.ogles.util.WorkQueue;
import com.elvaren.android.engine.video.model.ClipCommand;
import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.EncoderOptions;
import com.elvaren.android.engine.video.model.Rotation;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.video.model.TexFrameStorage;
import com.elvaren.base.util.MessageHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A thread-safe list, since the test thread reads it while messages are being added.
     */
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private Object failure;
    /**
     * Keeps every what code in arrival order and keeps the payload of message 6050.
     */
    private final MessageHandler handler = new MessageHandler(msg -> {
        messages.add(msg.what);
        if (msg.what == 6050) {
            failure = msg.obj;
        }
    });

    @Before
    public void setUp() {
        // Static settings outlive a test, so each one is set again here.
        EncodeSettings.WORK_DIR = tmp.getRoot().getPath();
        EncodeSettings.recordMode = 0;
        // fpsRules starts from this camera rate and the encoder flag below.
        EncodeSettings.hwCamFps = 9999;
        EncodeSettings.mediaEncoderEnabled = true;
        // device level 1, whatever the machine
        DeviceInfo.setMemoryClass(0);
    }

    /** Camera frames go through the renderer's storage into the recorder until the user saves. */
    @Test
    public void recordingRunsFromStartToSave() throws Exception {
        VideoRenderer renderer = new VideoRenderer();
        renderer.setHandler(handler);
        // The encoder is prepared and the surface sized before any recording starts.
        renderer.prepareEncoder();
        renderer.onSurfaceChanged2(640, 480, 480, 640, null);
        ClipCommand clip = new ClipCommand(tmp.getRoot() + "/clip.mp4", null, new Rect(0, 0, 480, 640), Rotation.CW_90, false);

        // The clip fills the 480 × 640 output, rotated CW_90 and not flipped.
        assertTrue(renderer.startRecording3(clip, true));
        assertTrue(renderer.isRecording());
        // Draws a frame every 10 ms, for at most 100 rounds, until message 5880 appears.
        for (int i = 0; i < 100 && !messages.contains(5880); i++) {
            renderer.onDrawFrame2(System.currentTimeMillis(), 1, 1f);
            Thread.sleep(10);
            idle();
        }
        renderer.onDrawFrame2(System.currentTimeMillis(), 1, 1f);
        // FINISH ends the run the way a save does.
        renderer.setRecordListener(StopMode.FINISH);
        waitFor(5883);
        assertFalse(renderer.isRecording());

        // Order matters, and 5885 is asserted only here, in the FINISH run.
        assertEquals(Arrays.asList(6030, 5890, 5891, 6030, 5880, 5881, 5882, 5883, 5885), messages);
        // Ten acquisitions in a row succeed, so the frames used for the recording were handed
        // back.
        for (int i = 0; i < 10; i++) {
            assertNotNull("every slot came back", TexFrameStorage.getInstance().acquireInput());
        }
    }

    /** A stop before the recording runs is ignored; CANCEL ends without the save message. */
    @Test
    public void stopModes() throws Exception {
        VideoRecorderController rec = recorder(new EncoderOptions(44100));
        // Nothing has started, so this stop must leave the recorder idle.
        rec.stopRecording2(StopMode.FINISH);
        assertFalse(rec.isRecording());

        rec.startRecording2(0, true);
        frameUntilLoop(rec);
        rec.stopRecording2(StopMode.CANCEL);
        waitFor(5883);
        assertFalse(rec.isRecording());
        // The same run as a save, but with no 5885 after 5883.
        assertEquals(Arrays.asList(5890, 5891, 6030, 5880, 5881, 5882, 5883), messages);
    }

    /** Frames wait out the touch delay; paused frames are dropped and the pause is timed. */
    @Test
    public void frameTiming() throws Exception {
        EncoderOptions opts = new EncoderOptions(44100);
        VideoRecorderController rec = recorder(opts);
        long start = System.currentTimeMillis();
        // A 500 ms start delay; every frame offered in the first 300 ms must be refused.
        rec.startRecording2(500, true);
        while (System.currentTimeMillis() - start < 300) {
            assertEquals(NOT_WRITTEN, rec.recordFrame(null, null, 1000, 1f));
            Thread.sleep(20);
        }
        frameUntilLoop(rec);
        assertTrue(System.currentTimeMillis() - start >= 500);
        // The timestamp of the first frame written, here 1000.
        assertEquals(1000, opts.firstFrameTime);

        rec.togglePause();
        assertTrue(rec.computeFutureIsPaused(true));
        // Frames at 2000 and 2200 arrive while paused and are dropped.
        assertEquals(NOT_WRITTEN, rec.recordFrame(null, null, 2000, 1f));
        assertEquals(NOT_WRITTEN, rec.recordFrame(null, null, 2200, 1f));
        rec.togglePause();
        assertEquals(WRITTEN_AND_ENCODED, rec.recordFrame(null, null, 2500, 1f));
        // 2500 − 2000 = 500, the time from the first paused frame to the first frame after the
        // resume.
        assertEquals(500, opts.pausedTime);
        // Two frames reached the encoder, at 1000 and at 2500.
        assertEquals(2, opts.encodeCount);
        idle();
        assertTrue(messages.containsAll(Arrays.asList(6040, 6041)));
        // Cancelled and awaited so the recording threads end before the next test.
        rec.stopRecording2(StopMode.CANCEL);
        waitFor(5883);
    }

    /** With FFmpeg's stand-in libraries the muxer can't start: "init failed!", and the microphone is let go. */
    @Test
    public void ffmpegInitFailureEndsRecording() throws Exception {
        VideoRecorderController rec = recorder(new EncoderOptions(44100));
        // Starts with the second flag false, the path whose muxer fails in this test.
        rec.startRecording2(0, false);
        for (int i = 0; i < 200 && !messages.contains(6050); i++) {
            // No frame is written while the start is failing.
            assertEquals(NOT_WRITTEN, rec.recordFrame(null, null, 1000, 1f));
            Thread.sleep(10);
            idle();
        }
        // failure holds the payload of message 6050.
        assertEquals("init failed!", failure);
        assertFalse(rec.isRecording());
        // The audio thread may end a little after the failure, so it is polled for up to a second.
        for (int i = 0; i < 100 && audioThreadAlive(); i++) {
            Thread.sleep(10);
        }
        assertFalse(audioThreadAlive());
    }

    /** A collage tile's PCM file that can't be opened ends the audio thread, so a pause waits for nothing. */
    @Test
    public void audioFileThatCannotBeOpenedEndsTheAudioThread() throws Exception {
        EncoderOptions opts = new EncoderOptions(44100);
        // A path inside a folder that does not exist, so the file cannot be opened.
        opts.audioOutputPath = tmp.getRoot() + "/missing/tile.pcm";
        // Static and shared, and left changed for any later test in the process.
        EncodeSettings.useHwAac = false;
        AudioRecorderThread audio = new AudioRecorderThread(opts, false, null);
        audio.start();
        audio.join(2000);
        Thread pause = new Thread(audio::pauseAndWait);
        // A daemon, so a pause that never returns cannot keep the test JVM running.
        pause.setDaemon(true);
        pause.start();
        pause.join(2000);
        // The pause must return within two seconds, as the audio thread has already ended.
        assertFalse(pause.isAlive());
    }

    private static boolean audioThreadAlive() {
        // Scans every live thread in the JVM, not only the ones this test started.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AudioRecorderThread && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Later rules win: device level, then MediaCodec rates, the camera's own rate, the Nexus cap. */
    @Test
    public void fpsRules() {
        // With the encoder off the rate is 10; with it on, 15; a camera rate of 24 then sets it to
        // 24.
        EncodeSettings.mediaEncoderEnabled = false;
        VideoRenderer.setupFps();
        assertEquals(10, EncodeSettings.fps);
        EncodeSettings.mediaEncoderEnabled = true;
        VideoRenderer.setupFps();
        assertEquals(15, EncodeSettings.fps);
        EncodeSettings.hwCamFps = 24;
        VideoRenderer.setupFps();
        assertEquals(24, EncodeSettings.fps);
        // A model rule applied last caps the rate at 20.
        ShadowBuild.setModel("Nexus 5");
        VideoRenderer.setupFps();
        assertEquals(20, EncodeSettings.fps);
    }

    /** The encode queue holds its capacity and makes the producer wait for the encoder. */
    @Test
    public void workQueueBlocksWhenFull() throws Exception {
        // Capacity one: the first offer fills it and the second must block.
        WorkQueue<Integer> queue = new WorkQueue<>(1);
        queue.offerLastBlocking(1);
        Thread producer = new Thread(() -> {
            try {
                queue.offerLastBlocking(2);
            } catch (InterruptedException ignored) {
            }
        });
        producer.start();
        producer.join(100);
        // After 100 ms the producer is still waiting for room.
        assertTrue(producer.isAlive());
        // Taking the head frees room, so the producer's 2 goes in and is taken next.
        assertEquals(1, (int) queue.takeFirst());
        producer.join(1000);
        assertEquals(2, (int) queue.takeFirst());
    }

    private VideoRecorderController recorder(EncoderOptions opts) {
        VideoRecorderController rec = new VideoRecorderController(opts, handler);
        // Output path, no second path, and a 480 × 640 frame.
        rec.setOutput(tmp.getRoot() + "/clip.mp4", null, 480, 640);
        // Takes the total length from the static settings.
        rec.setTotalRecTime(EncodeSettings.totalRecTime);
        return rec;
    }

    /** Feeds frames at time 1000 until the recorder writes one, i.e. its loop has started. */
    private void frameUntilLoop(VideoRecorderController rec) throws InterruptedException {
        // Tries for about two seconds, 200 rounds of 10 ms, then fails the test.
        for (int i = 0; i < 200; i++) {
            if (rec.recordFrame(null, null, 1000, 1f) == WRITTEN_AND_ENCODED) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("recording loop never started");
    }

    /** Waits for the stop thread's last message. */
    private void waitFor(int what) throws InterruptedException {
        // Gives up after about five seconds without failing; the caller's assertions then fail.
        for (int i = 0; i < 500 && !messages.contains(what); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Runs work queued on the main looper, so that anything posted to the main thread is carried
     * out.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
