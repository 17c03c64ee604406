/*
 * Groups ThumbnailInfo entries under one series key. Three constructors create an empty list. The
 * two-argument one stores the caller's list itself, so addThumbnail then appends to that list and
 * fails if it is null.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the thumbnails of a series.
 */

public class Thumbnails implements Serializable{
    private static final long serialVersionUID = 1L;

    private String _seriesKey;
    private List<ThumbnailInfo> _thumbnails;
    
    public Thumbnails () {
        // super() here is Object's constructor, since Thumbnails extends no class.
        super();
        _thumbnails = new ArrayList<ThumbnailInfo>();
    }


    /**
     * @param seriesKey
     */
    public Thumbnails(String seriesKey) {
        this._seriesKey = seriesKey;
        this._thumbnails = new ArrayList<ThumbnailInfo>();
    }


    /**
     * Builds the thumbnails from the images of a series; the images
     * must be ThumbnailInfo instances.
     * 
     * @param series
     */
    public Thumbnails(Series series) {
        this._seriesKey = series.get_key();
        this._thumbnails = new ArrayList<ThumbnailInfo>();
        
        // Entries keep the order of the series' images. A non-ThumbnailInfo entry throws
        // ClassCastException at its position, and a null image list throws NullPointerException.
        for (SeriesImage s:series.get_images()){
        	addThumbnail((ThumbnailInfo) s);
        }
    }


    public Thumbnails(String seriesKey, List<ThumbnailInfo> thumbnails) {
        super();
        this._seriesKey = seriesKey;
        this.set_thumbnails(thumbnails);
    }


    public String get_seriesKey() {
        return _seriesKey;
    }


    public void set_seriesKey(String _seriesKey) {
        this._seriesKey = _seriesKey;
    }


    public List<ThumbnailInfo> get_thumbnails() {
        return _thumbnails;
    }


    public void set_thumbnails(List<ThumbnailInfo> _thumbnails) {
        this._thumbnails = _thumbnails;
    }


    public void addThumbnail(ThumbnailInfo thumbnail) {
        this._thumbnails.add(thumbnail); 
    }
}
