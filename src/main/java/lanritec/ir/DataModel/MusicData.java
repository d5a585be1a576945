/*
 * Carries one music post's details as eleven string fields, each with a getter and setter and none
 * derived from another. The artist and track fields with Fa and En suffixes are kept apart, so
 * setting one leaves its partner unchanged. Values such as PostView and Like are stored as text
 * rather than numbers, and unset fields read back as null.
 */
package lanritec.ir.DataModel;

public class MusicData {

    private String PostID;
    private String ArtistFa;
    private String ArtistEn;
    private String TrackFa;
    private String TrackEn;
    private String Image;
    private String PostView;
    private String CM;
    private String Like;
    private String Type;
    /**
     * PlayLink is stored as given with no URL check, so code that streams from it must cope with
     * an empty or malformed value.
     */
    private String PlayLink;

    //get and  set
    public String getPostID() {
        return PostID;
    }

    public void setPostID(String ID) {
        this.PostID = ID;
    }


    public String getArtistFa() {
        return ArtistFa;
    }

    public void setArtistFa(String artistFa) {
        this.ArtistFa = artistFa;
    }

    public String getArtistEn() {
        return ArtistEn;
    }

    public void setArtistEn(String artistEn) {
        this.ArtistEn = artistEn;
    }

    public String getTrackFa() {
        return TrackFa;
    }

    public void setTrackFa(String trackFa) {
        this.TrackFa = trackFa;
    }

    public String getTrackEn() {
        return TrackEn;
    }

    public void setTrackEn(String trackEn) {
        this.TrackEn = trackEn;
    }


    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public String getPostView() {
        return PostView;
    }

    public void setPostView(String view) {
        PostView = view;
    }

    public String getCM() {
        return CM;
    }

    public void setCM(String cm) {
        CM = cm;
    }

    public String getLike() {
        return Like;
    }

    public void setLike(String like) {
        Like = like;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getPlayLink() {
        return PlayLink;
    }

    public void setPlayLink(String playLink) {
        PlayLink = playLink;
    }


    public void setImageThumb(String imagethumb) {
    }
}
