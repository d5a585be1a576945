/*
 * Holds one artist's values as six independent string fields, each read and written only through
 * its own getter and setter. Nothing is parsed, trimmed or validated, so a value that looks
 * numeric, such as Follower, stays text, and a field never set reads back as null.
 */
package lanritec.ir.DataModel;

public class ArtistData {


    private String ID;
    private String Name;
    private String Image;
    private String Expertise;
    private String Follower;
    private String ArtHash;

    //get and  set
    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }


    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }


    public String getExpertise() {
        return Expertise;
    }

    public void setExpertise(String expertise) {
        Expertise = expertise;
    }


    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }


    public String getFollower() {
        return Follower;
    }

    public void setFollower(String follower) {
        Follower = follower;
    }

    public String getArtHash() {
        return ArtHash;
    }

    public void setArtHash(String artHash) {
        ArtHash = artHash;
    }

    public void setNameEn(String nameEn) {
    }
}
