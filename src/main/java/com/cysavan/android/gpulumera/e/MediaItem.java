/*
 * Pairs a media type code with the Uri it refers to.
 */
package com.cysavan.android.gpulumera.e;

import android.net.Uri;

public class MediaItem {
	
	public int mediaType;
	public Uri uri;
}
