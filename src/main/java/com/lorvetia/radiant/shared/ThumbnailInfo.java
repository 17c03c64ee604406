/*
 * Adds an Android Bitmap thumbnail to SeriesImage, so an entry can carry its picture along with
 * order, folder and file.
 */
package com.lorvetia.radiant.shared;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ThumbnailInfo extends SeriesImage implements Serializable{
	private static final long serialVersionUID = 1L;
	private Bitmap _thumbnail;

	public ThumbnailInfo(){
		super();
	}
	
	/**
	 * path is stored as the folder and fileName as the file.
	 */
	public ThumbnailInfo(Integer order, String path, String fileName, Bitmap thumbnail){
		super();
		this.set_order(order);
		this.set_folder(path);
		this.set_file(fileName);
		this.set_thumbnail(thumbnail);
	}

    public ThumbnailInfo(Integer order) {
        super();
        this.set_order(order);
    }

	public Bitmap get_thumbnail() {
		return _thumbnail;
	}

	public void set_thumbnail(Bitmap _thumbnail) {
		this._thumbnail = _thumbnail;
	}

}
