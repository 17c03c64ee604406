/*
 * Extends the stored image record with a display order, a caption and a key-image flag used when
 * an image sits inside a series. Each constructor starts from the empty RADIANTImage and then
 * fills a different subset of fields through setters, so any field it does not name stays null.
 * toThumbnailInfo copies the series-related fields into a ThumbnailInfo for display lists.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;

public class SeriesImage extends RADIANTImage implements Serializable{
    private static final long serialVersionUID = 1L;
    
    /**
     * Position of the image within its series; null unless a constructor or set_order supplies it.
     */
    private Integer _order;

    private String _caption;
    /**
     * Key-image flag; null until set, so unboxing it needs a null check.
     */
    private Boolean _keyImage;

    public SeriesImage() {
        super();
    };

    /**
     * @param sha256
     * @param owner
     * @param blobKey
     * @param file
     */
    public SeriesImage(String sha256, String owner, String blobKey, String file) {
        // The four-String form and the (String, String, String, Boolean) form differ only in the
        // last parameter type. A literal null as the last argument therefore makes the call
        // ambiguous, and it will not compile without a cast.
        super();
        this.set_key(sha256);
        this.set_owner(owner);
        this.set_blobKey(blobKey);
        this.set_file(file);
    }
    
    /**
     * @param sha256
     * @param order
     * @param folder
     * @param file
     */
    public SeriesImage(String sha256, Integer order, String folder,
            String file) {
        super();
        this.set_key(sha256);
        this.set_order(order);
        this.set_folder(folder);
        this.set_file(file);
    }

    /**
     * @param sha256
     * @param owner
     * @param caption
     * @param keyImage
     */
    public SeriesImage(String sha256, String owner, String caption,
            Boolean keyImage) {
        super();
        this.set_key(sha256);
        this.set_owner(owner);
        this.set_caption(caption);
        this.set_keyImage(keyImage);
    }
    
    /**
     * @param sha256
     * @param keyImage
     * @param folder
     * @param file
     */
    public SeriesImage(String sha256, Boolean keyImage, String folder,
            String file) {
        super();
        this.set_key(sha256);
        this.set_keyImage(keyImage);
        this.set_folder(folder);
        this.set_file(file);
    }
    
    /**
     * @param sha256
     * @param valid
     * @param folder
     * @param file
     * @param order
     */
    public SeriesImage(String sha256, Boolean valid, String folder,
            String file, Integer order) {
        super();
        this.set_key(sha256);
        this.set_valid(valid);
        this.set_folder(folder);
        this.set_file(file);
        this.set_order(order);
    }


    /**
     * @param sha256
     * @param valid
     * @param folder
     * @param file
     * @param order
     * @param keyImage
     */
    public SeriesImage(String sha256, Boolean valid, String folder,
            String file, Integer order, Boolean keyImage) {
        super();
        this.set_key(sha256);
        this.set_valid(valid);
        this.set_folder(folder);
        this.set_file(file);
        this.set_order(order);
        this.set_keyImage(keyImage);
    }
    
    /**
     * @param sha256
     * @param order
     * @param caption
     * @param keyImage
     */
    public SeriesImage(String sha256, Integer order, String caption,
            Boolean keyImage) {
        // Differs from the (sha256, owner, caption, keyImage) form only by its Integer second
        // argument, so a call that passes an order number there is routed here.
        super();
        this.set_key(sha256);
        this.set_order(order);
        this.set_caption(caption);
        this.set_keyImage(keyImage);
    }

    /**
     * @param sha256
     * @param owner
     * @param folder
     * @param file
     * @param order
     * @param caption
     * @param keyImage
     */
    public SeriesImage(String sha256, String owner, String folder,
            String file, Integer order, String caption, Boolean keyImage) {
        // This is the only constructor that sets owner, location, order, caption and the key-image
        // flag together.
        super();
        this.set_key(sha256);
        this.set_owner(owner);
        this.set_folder(folder);
        this.set_file(file);
        this.set_order(order);
        this.set_caption(caption);
        this.set_keyImage(keyImage);
    }
    
    /**
     * Copies only key, owner, folder, file, order, caption and the key-image flag. Blob key,
     * validity, size, cloud and access data and the thumbnail bitmap stay unset in the result,
     * e.g. a converted image reports a null blob key.
     */
    public ThumbnailInfo toThumbnailInfo() {
        ThumbnailInfo tni=new ThumbnailInfo();
        tni.set_key(this.get_key());
        tni.set_owner(this.get_owner());
        tni.set_folder(this.get_folder());
        tni.set_file(this.get_file());
        tni.set_order(this.get_order());
        tni.set_caption(this.get_caption());
        tni.set_keyImage(this.get_keyImage());
        
        return tni;
    }

    public Integer get_order() {
        return _order;
    }

    public void set_order(Integer _order) {
        this._order = _order;
    }

    public String get_caption() {
        return _caption;
    }

    public void set_caption(String _caption) {
        this._caption = _caption;
    }

    public Boolean get_keyImage() {
        return _keyImage;
    }

    public void set_keyImage(Boolean _keyImage) {
        this._keyImage = _keyImage;
    }



}
