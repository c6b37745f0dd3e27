/*
 * Stands in for the system media provider in tests. install registers it for the media authority,
 * so ContentResolver calls on image or video URIs land in an in-memory SQLite database with one
 * table per kind. Each table starts with only an autoincrement _id, and insert, update and query
 * first add any column their values or projection name, so callers never declare a schema.
 * addPhoto and addVideo create a real file under the given folder and then insert its row through
 * the resolver, so install must run first for those calls to reach this provider.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Test helper: MediaStore's "media" authority as a small SQLite provider (images and video
 * tables; any column a caller inserts is added), and the tests' way of putting real files into it.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Opened in onCreate as an in-memory database, so no row outlives this provider instance.
     */
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }
        return true;
    }

    private static String table(Uri uri) {
        // Any path containing "/video/" picks the video table, and every other URI picks images.
        // For example, Video.Media.EXTERNAL_CONTENT_URI (path /external/video/media) goes to
        // video, while an item URI such as /external/images/media/5 goes to images.
        return uri.getPath().contains("/video/") ? "video" : "images";
    }

    private void addColumns(String table, ContentValues values) {
        ArrayList<String> have = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                have.add(c.getString(1));
            }
        }
        for (String key : values.keySet()) {
            if (!have.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    /**
     * A numeric last segment restricts the rows to that _id, and any caller selection is ANDed in
     * parentheses so an OR inside it cannot widen the match. For example, /media/5 with "a=1 OR
     * b=2" gives "_id=5 AND (a=1 OR b=2)". Otherwise the selection passes unchanged, and null
     * matches every row.
     */
    private String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("\\d+")) {
            return "_id=" + id + (selection != null ? " AND (" + selection + ")" : "");
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection names become null-valued entries only so that addColumns creates them. A
        // query for a column that was never inserted then returns nulls rather than failing, and a
        // null projection adds nothing and returns all columns.
        ContentValues columns = new ContentValues();
        if (projection != null) {
            for (String p : projection) {
                columns.putNull(p);
            }
        }
        addColumns(table(uri), columns);
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        addColumns(table(uri), values);
        // SQLite's new row id is appended to the caller's URI, so inserting into /images/media
        // returns /images/media/<id>.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Widening comes first, so an update may set a column that no row has had yet.
        addColumns(table(uri), values);
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return table(uri).equals("video") ? "video/mp4" : "image/jpeg";
    }

    /** Writes a w x h JPEG of one colour into {@code dir}/{@code bucket} and adds its MediaStore row. */
    public static Uri addPhoto(Context context, File dir, String bucket, String name, long dateSeconds, int w, int h, int color) throws Exception {
        // Fills a fresh ARGB_8888 bitmap with the single colour and hands it to the bitmap
        // overload.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return addPhoto(context, dir, bucket, name, dateSeconds, bitmap);
    }

    /** Writes {@code bitmap} as a JPEG into {@code dir}/{@code bucket} and adds its MediaStore row. */
    public static Uri addPhoto(Context context, File dir, String bucket, String name, long dateSeconds, Bitmap bitmap) throws Exception {
        File folder = new File(dir, bucket);
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Compressed at JPEG quality 90, so the file holds a real decodable image at the path
            // stored in DATA.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The bucket id is the decimal text of the bucket name's String hashCode, so one bucket
        // name always gives one id, shared by photos and videos.
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateSeconds);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Adds a video row (the file holds no real stream) of {@code seconds} length. */
    public static Uri addVideo(Context context, File dir, String bucket, String name, long dateSeconds, long seconds) throws Exception {
        File folder = new File(dir, bucket);
        folder.mkdirs();
        File file = new File(folder, name);
        // Creates the file empty, or truncates it, only so that the DATA path exists.
        new FileOutputStream(file).close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateSeconds);
        // Every video row reports 320x240, and its duration is stored in milliseconds, so seconds
        // = 3 gives 3000.
        values.put(MediaStore.MediaColumns.WIDTH, 320);
        values.put(MediaStore.MediaColumns.HEIGHT, 240);
        values.put(MediaStore.Video.Media.DURATION, seconds * 1000);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static int count(Context context, Uri table) {
        // Projects only _ID, and a null cursor counts as 0 rows.
        try (Cursor c = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
