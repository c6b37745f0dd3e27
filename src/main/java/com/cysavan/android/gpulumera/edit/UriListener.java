/*
 * Callback interface that receives a Uri, once when it arrives and again when it is updated.
 */
package com.cysavan.android.gpulumera.edit;

import android.net.Uri;

public interface UriListener {
    void onUriReceived(Uri uri);

    void onUriUpdated(Uri uri);
}
