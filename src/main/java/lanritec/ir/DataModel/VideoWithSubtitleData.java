/*
 * Holds one video entry as five string fields with getters and setters; nothing is validated or
 * converted, so unset fields read back as null.
 */
package lanritec.ir.DataModel;

public class VideoWithSubtitleData {

    private String ID;
    private String Artist;
    private String Track;

    private String Image;
    /**
     * Count is text, so a caller wanting a number must parse it and handle empty or non-numeric
     * input.
     */
    private String Count;


    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getArtist() {
        return Artist;
    }

    public void setArtist(String artist) {
        Artist = artist;
    }

    public String getTrack() {
        return Track;
    }

    public void setTrack(String track) {
        Track = track;
    }


    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }


    public String getCount() {
        return Count;
    }

    public void setCount(String count) {
        Count = count;
    }

}
