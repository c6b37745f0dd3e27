/*
 * Checks collage video export: the frame size and clip layout derived from picture ratio, rotation
 * and tile grid, and the free-space check before a clip starts. It also covers the MediaStore row
 * written for a finished clip and the mixing of tile PCM tracks into one.
 * CollageExporter.buildCollageInfo gives a CollageInfo whose commands hold one ClipCommand per
 * tile. prepareCollage and exportCollage run against a temporary folder and a stub content
 * provider. The expected sizes depend on the static device level set before each test.
 */
package com.elvaren.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.elvaren.android.engine.base.common.DeviceInfo;
import com.elvaren.android.engine.video.model.ClipCommand;
import com.elvaren.android.engine.video.model.CollageInfo;
import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.FrameSize;
import com.elvaren.android.engine.video.model.Rotation;
import com.elvaren.android.engine.view.GPUImageView;
import com.elvaren.base.util.MessageHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Sizes below assume the level that setMemoryClass(0) gives, and file paths live in a JUnit
 * temporary folder removed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // device level 1: 480 x 640 encode size (852 high for full screen)
        DeviceInfo.setMemoryClass(0);
    }

    /** The picture ratio shapes the one clip, which is recorded straight into the gallery. */
    @Test
    public void clipCommandFollowsPictureRatio() {
        // One column, one row, front flag true, sizes taken as multiples of the output size with a
        // 1080 × 1920 screen.
        CollageInfo square = build(PictureRatio.PIC_1X1, Rotation.CW_90);
        assertEquals("640x640", square.outSize.toString());
        assertEquals(1, square.commands.size());
        ClipCommand clip = square.commands.get(0);
        // A single tile fills the whole 640 × 640 output.
        assertEquals(new Rect(0, 0, 640, 640), clip.rect);
        String movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/CandyCam/IMG_";
        assertTrue(clip.videoPath, clip.videoPath.startsWith(movies) && clip.videoPath.endsWith(".mp4"));
        assertNull(clip.audioPath);
        // Asserted as flipped for the true flag passed by build().
        assertTrue(clip.horzFlip);
        // Unlike the 2 × 2 grid below, whose 360 px tiles turn MediaCodec off.
        assertTrue(square.useMediaCodec);
        assertTrue(square.checkCoordinateIntegrity());

        // Rotation decides the orientation: CW_90 gives the portrait 480x640, CW_0 the landscape
        // 640x480.
        assertEquals("480x640", build(PictureRatio.PIC_4X3, Rotation.CW_90).outSize.toString());
        assertEquals("640x480", build(PictureRatio.PIC_4X3, Rotation.CW_0).outSize.toString());
        // full screen: the tile takes the screen's 1080 / (1920 + 0) shape
        assertEquals("480x852", build(PictureRatio.PIC_FULL, Rotation.CW_90).outSize.toString());
    }

    /** A clip is only started with enough free space; the saved clip goes into MediaStore and its Uri to the observer. */
    @Test
    public void prepareAndExportClip() throws Exception {
        List<Integer> messages = new ArrayList<>();
        // Records only each message's what code, in arrival order.
        MessageHandler handler = new MessageHandler(msg -> messages.add(msg.what));
        Context context = RuntimeEnvironment.getApplication();
        GPUImageView view = new GPUImageView(context);
        // Output paths point into the temporary folder, which is also the folder the free-space
        // stats are registered for.
        CollageExporter.initOutputPaths(tmp.getRoot());
        CollageExporter exporter = CollageExporter.getInstance();

        // No stats are registered yet, so the check finds no room, prepare returns false and the
        // only message is 6051.
        assertFalse(exporter.prepareCollage(view, PictureRatio.PIC_4X3, 90, true, handler, 1080, 1440, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(6051), messages);

        // 100000 blocks of each kind, enough for the second prepare to go ahead.
        ShadowStatFs.registerStats(tmp.getRoot(), 100000, 100000, 100000);
        exporter.prepareCollage(view, PictureRatio.PIC_4X3, 90, true, handler, 1080, 1440, 0);
        // The prepared clip leaves nothing waiting in the queue.
        assertEquals(0, exporter.getQueueSize());
        File clip = new File(EncodeSettings.SAVED_VIDEO_PATH);
        // Three bytes stand for the recorded clip at the path the exporter saves into, giving the
        // size asserted below.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});

        // Requests to the MediaStore authority now reach Media, which keeps what was inserted.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        AtomicReference<Uri> saved = new AtomicReference<>();
        exporter.exportCollage(view, handler, context.getContentResolver(), new Observer<Uri>() {
            public void onSubscribe(Disposable d) {
            }

            public void onNext(Uri uri) {
                saved.set(uri);
            }

            public void onError(Throwable e) {
            }

            public void onComplete() {
            }
        }, 960, null);
        // Polls for up to about two seconds, draining main-thread work each time, since the Uri
        // can arrive after the call returns.
        for (int i = 0; i < 200 && saved.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(saved.get());
        // The row holds the clip's path, the MP4 type and the three-byte length.
        assertEquals(clip.getPath(), Media.values.getAsString(MediaStore.Video.Media.DATA));
        assertEquals("video/mp4", Media.values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals(3L, (long) Media.values.getAsLong(MediaStore.Video.Media.SIZE));
    }

    /** Keeps the row the exporter inserts (the platform's fake refuses the file path that a target-28 app sets). */
    public static class Media extends ContentProvider {
        /**
         * Static, so the test reads the last inserted row; each insert replaces it.
         */
        static ContentValues values;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            Media.values = values;
            // Returns the given Uri with id 1, which the exporter passes on to the observer.
            return ContentUris.withAppendedId(uri, 1);
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries, updates and deletes are answered with null or zero; the tests use only
            // insert.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Tiles go row by row; tiles of 360 px or less are recorded with FFmpeg. */
    @Test
    public void collageGrid() {
        // Two by two tiles at MIN_SIZE: 720 × 960 out, so each tile is 360 × 480.
        CollageInfo grid = CollageExporter.buildCollageInfo(PictureRatio.PIC_4X3, Rotation.CW_90, 2, 2, false,
                CollageExporter.SizeMode.MIN_SIZE, 0, 0, 0);
        assertEquals("720x960", grid.outSize.toString());
        assertFalse(grid.useMediaCodec);

        Rect[] rects = VideoRenderer.computeCollageRects(new FrameSize(720, 960), 2, 2, 0.75f, Rotation.CW_90);
        // Index 1 is the top-right tile and index 2 the bottom-left one, so the grid is filled row
        // by row.
        assertEquals(new Rect(360, 0, 720, 480), rects[1]);
        assertEquals(new Rect(0, 480, 360, 960), rects[2]);

        CollageInfo outside = new CollageInfo();
        outside.outSize = new FrameSize(100, 100);
        // The rect runs from x 50 to 150 in a 100 px wide frame, so the coordinate check must
        // fail.
        outside.commands.add(new ClipCommand("a.mp4", null, new Rect(50, 0, 150, 100), Rotation.CW_0, false));
        assertFalse(outside.checkCoordinateIntegrity());
    }

    /** Tile sounds are mixed over the shortest clip without hard clipping; silence changes nothing. */
    @Test
    public void collageAudioMix() throws Exception {
        // a holds three samples and b two; both hold -16384 at index 1.
        String a = pcm("a.pcm", 1000, -16384, 7);
        String b = pcm("b.pcm", 0, -16384);
        String out = tmp.getRoot() + "/mix.pcm";

        assertEquals(2, AudioRecorderThread.mixCollages(new String[]{a, b}, out));
        ShortBuffer mixed = ByteBuffer.wrap(Files.readAllBytes(new File(out).toPath())).order(ByteOrder.nativeOrder()).asShortBuffer();
        assertEquals(1000, mixed.get(0));
        // Two -16384 samples would sum to -32768; the mix gives -24576, three quarters of that
        // sum.
        assertEquals(-24576, mixed.get(1));
        // The third sample, which only a has, comes out unchanged.
        assertEquals(7, mixed.get(2));

        // six tiles: three pairs leave three, which the next passes bring to one
        String[] six = new String[6];
        for (int i = 0; i < 6; i++) {
            // Tile i holds samples (0, i), except tile 5, whose first sample is 1000.
            six[i] = pcm("tile" + i + ".pcm", i == 5 ? 1000 : 0, i);
        }
        assertEquals(2, AudioRecorderThread.mixCollages(six, out));
        // The silent first samples of tiles 0 to 4 leave tile 5's 1000 unchanged through every
        // pass.
        assertEquals(1000, ByteBuffer.wrap(Files.readAllBytes(new File(out).toPath())).order(ByteOrder.nativeOrder()).asShortBuffer().get(0));
    }

    /**
     * Single-tile layout with the front flag set, for a 1080 × 1920 screen.
     */
    private CollageInfo build(PictureRatio ratio, Rotation rotation) {
        return CollageExporter.buildCollageInfo(ratio, rotation, 1, 1, true,
                CollageExporter.SizeMode.MULTIPLE_OF_OUTSIZE, 1080, 1920, 0);
    }

    private String pcm(String name, int... samples) throws Exception {
        // Two bytes per sample in native byte order, the same order the mixed output is read back
        // in.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        for (int sample : samples) {
            // The cast keeps the low 16 bits, so samples must fit in a short.
            buffer.putShort((short) sample);
        }
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer.array());
        }
        return file.getPath();
    }
}
