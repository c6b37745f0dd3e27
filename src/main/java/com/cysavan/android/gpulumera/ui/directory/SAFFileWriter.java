package com.cysavan.android.gpulumera.ui.directory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

/**
 * Writing through the Storage Access Framework: show() opens the system folder picker (a document
 * tree), handleResult() takes the chosen tree's URI, and files are created in such a tree.
 */
public class SAFFileWriter {
    private static SAFFileWriter instance;

    private Context context;
    private int requestCode = -1;

    private SAFFileWriter(Context context) {
        this.context = context;
    }

    /** The writer bound to this context (an Activity is needed to show the picker). */
    public static synchronized SAFFileWriter getInstance(Context context) {
        if (instance == null) {
            instance = new SAFFileWriter(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /** Opens the folder picker; its result comes back to the Activity under requestCode. */
    public void show(int requestCode) {
        this.requestCode = requestCode;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The chosen folder's document URI (within its tree) for the picker's result, or null
     * (cancelled, or another request). The caller reads the folder's document id from it.
     */
    public Uri handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri tree = data.getData();
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /** The folder of a saved tree URI (the save path stored as text). */
    public DocumentFile getAppDirectory(String treeUri) {
        return DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
    }

    /** A new file in the folder, or null when it can't be made. */
    public DocumentFile createFile(DocumentFile directory, String name, String mimeType) {
        return directory.createFile(mimeType, name);
    }
}
