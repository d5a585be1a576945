/*
 * Holds one slider item as five string fields with getters and setters. The setters' parameter
 * names differ from the getters', but each writes exactly its matching field. ImageURL, BgAction
 * and LinkURL are stored as given without checks, and unset fields are null.
 */
package lanritec.ir.DataModel;

public class SliderData {


    private String ImageURL;
    private String Artist;
    private String Track;
    private String BgAction;
    private String LinkURL;

    public String getImageURL() {
        return ImageURL;
    }

    public void setImageURL(String imgurl) {
        this.ImageURL = imgurl;
    }

    public String getArtist() {
        return Artist;
    }

    public void setArtist(String Artist) {
        this.Artist = Artist;
    }

    public String getTrack() {
        return Track;
    }

    public void setTrack(String Track) {
        this.Track = Track;
    }

    public String getBgAction() {
        return BgAction;
    }

    public void setBgAction(String Action) {
        this.BgAction = Action;
    }

    public String getLinkURL() {
        return LinkURL;
    }

    public void setLinkURL(String Link) {
        this.LinkURL = Link;
    }


}
