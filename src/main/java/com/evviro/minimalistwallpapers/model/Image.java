/*
 * Plain holder for one wallpaper record, with a getter and a setter per field and no logic. The
 * adapter reads every getter into the extras that open WallpaperDetails, and the favourites table
 * has one column per field.
 */
package com.evviro.minimalistwallpapers.model;

public class Image {
    /**
     * All fifteen fields are strings, counts and ids included, so nothing here parses or checks
     * them; a field that is never set stays null.
     */
    private String image_id, image_name, image_upload, image_url, thumb_url, type, resolution, size,
            mime, downloads, featured, tags, category_id, category_name, views_count;

    public String getImage_id() { return image_id; }
    public void setImage_id(String image_id) { this.image_id = image_id; }
    public String getImage_name() { return image_name; }
    public void setImage_name(String image_name) { this.image_name = image_name; }
    public String getImage_upload() { return image_upload; }
    public void setImage_upload(String image_upload) { this.image_upload = image_upload; }
    public String getImage_url() { return image_url; }
    public void setImage_url(String image_url) { this.image_url = image_url; }
    public String getThumb_url() { return thumb_url; }
    public void setThumb_url(String thumb_url) { this.thumb_url = thumb_url; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getResolution() { return resolution; }
    public void setResolution(String resolution) { this.resolution = resolution; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getMime() { return mime; }
    public void setMime(String mime) { this.mime = mime; }
    public String getDownloads() { return downloads; }
    public void setDownloads(String downloads) { this.downloads = downloads; }
    public String getFeatured() { return featured; }
    public void setFeatured(String featured) { this.featured = featured; }
    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }
    public String getCategory_id() { return category_id; }
    public void setCategory_id(String category_id) { this.category_id = category_id; }
    public String getCategory_name() { return category_name; }
    public void setCategory_name(String category_name) { this.category_name = category_name; }
    /**
     * The adapter sends this under the extra "views", and the search test compares that extra with
     * the API post's "views" key; the favourites column is also named views.
     */
    public String getViews_count() { return views_count; }
    public void setViews_count(String views_count) { this.views_count = views_count; }
}
