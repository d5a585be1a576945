/*
 * Holds a playlist entry's ID, title and image as plain strings with getters and setters; values
 * are stored unchanged and read back as null until set.
 */
package lanritec.ir.DataModel;

public class PlayListIndData {


    private String ID;
    private String Title;
    private String Image;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        this.Image = image;
    }

    public void setCount(String count) {
    }
}
