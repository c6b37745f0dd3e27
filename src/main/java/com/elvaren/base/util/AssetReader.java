/*
 * Reads a whole asset into a String through readAssetString, which every other read method calls.
 * read and readString turn its IOException into an UncheckedIOException, while readAsset,
 * readAssetText and readText pass it on. The other methods ask the PackageManager about a package
 * and Google Play services about their state.
 */
package com.elvaren.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text assets, and answers whether other packages and Google Play services are there.
 */
public class AssetReader {

    /** The whole asset as UTF-8 text. */
    public static String readAssetString(Context context, String fileName) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 4096-byte chunks still decodes whole; an empty asset
            // gives an empty string.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on a read error; if open itself throws, no stream exists yet and
            // the exception leaves before the try.
            in.close();
        }
    }

    // Other names the code reads an asset by.
    public static String read(Context context, String fileName) {
        // Called outside any try (filter pack loading): an unreadable asset is an unchecked error.
        try {
            return readAssetString(context, fileName);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static String readAsset(Context context, String fileName) throws IOException {
        return readAssetString(context, fileName);
    }

    public static String readAssetText(Context context, String fileName) throws IOException {
        return readAssetString(context, fileName);
    }

    public static String readString(Context context, String fileName) {
        return read(context, fileName);
    }

    public static String readText(Context context, String fileName) throws IOException {
        return readAssetString(context, fileName);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0 asks for no extra data; an unknown name throws NameNotFoundException, which
            // counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Google Play services are installed and usable. */
    public static boolean isUpToDate(Context context) {
        // Any result other than SUCCESS, such as missing, disabled or needing an update, gives
        // false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isAvailable(Context context) {
        return isUpToDate(context);
    }
}
