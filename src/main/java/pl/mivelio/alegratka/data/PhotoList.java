/*
 * Wraps a photo list in one Serializable object so AnnouncementFragment can pass all photos to
 * ViewPagerActivity as a single "photos" extra.
 */
package pl.mivelio.alegratka.data;

import pl.mivelio.alegratka.model.Photo;

import java.io.Serializable;
import java.util.List;

public class PhotoList implements Serializable {

    private List<Photo> photos;

    public List<Photo> getPhotos() {
        return this.photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }
}
