/*
 * Callback interface exposing album count, name and editing state, and receiving header additions
 * and header selections by index.
 */
package com.cysavan.android.gpulumera.gallery;

public interface AlbumCallback {
    public int getAlbumCount();
    public String getAlbumName();
    public boolean isEditing();
    public void onHeaderAdded(AlbumHeaderItem item);
    public void onHeaderSelected(int index);
}
