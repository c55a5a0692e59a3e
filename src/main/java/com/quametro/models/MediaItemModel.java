/*
 * Plain holder for one media item: paths, decoded bitmaps, file name, caption, type, link and
 * size, all public and left at Java defaults.
 */
package com.quametro.models;

import android.graphics.Bitmap;

public class MediaItemModel {
	public String imagePath;
	public String videoPath;
	public String filePath;
	public Bitmap image;
	public Bitmap thumb;
	public String fileName;
	public String caption;
	public int mediaType;
	public String linkPath;
	public long fileSize;

	public MediaItemModel() {
	}

}
