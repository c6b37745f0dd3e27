/*
 * Holds one album folder's id, name, thumbnail path and item count. Equality and hashing use only
 * the id, so two folders with the same id but different names or counts are equal and collapse to
 * one entry in a HashSet or as a map key.
 */
package com.cysavan.android.gpulumera.e;

/**
 * One folder (MediaStore bucket) of the album: its bucket id, name, the path of its newest item
 * for the thumbnail, and how many items it holds.
 */
public class AlbumFolder {
	public String id;
	private String name;
	private String thumbnailPath;
	private int count;

	public AlbumFolder(String id, String name, String thumbnailPath, int count) {
		this.id = id;
		this.name = name;
		this.thumbnailPath = thumbnailPath;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public int getCount() {
		return count;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AlbumFolder)) {
			return false;
		}
		String otherId = ((AlbumFolder) o).id;
		// Two null ids count as equal, matching hashCode, which returns 0 for a null id.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
