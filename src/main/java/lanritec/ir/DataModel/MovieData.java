/*
 * Carries one movie post's values as nine plain string fields with matching getters and setters.
 * No conversion or checking happens: prices, IMDB values and view counts are kept as the exact
 * text handed in, and a getter whose setter was never called returns null.
 */
package lanritec.ir.DataModel;

public class MovieData {

    private String PostID;
    private String Name;
    /**
     * Price is text, not a number, so any arithmetic or sorting must parse it first; an empty or
     * non-numeric string is stored unchanged.
     */
    private String Price;
    private String Image;
    private String CM;
    private String Like;
    private String IMDB;
    private String Desc;
    private String PostView;

    public String getPostID() {
        return PostID;
    }

    public void setPostID(String postID) {
        this.PostID = postID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }


    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }


    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }


    public String getCM() {
        return CM;
    }

    public void setCM(String cM) {
        CM = cM;
    }


    public String getLike() {
        return Like;
    }

    public void setLike(String like) {
        Like = like;
    }


    public String getIMDB() {
        return IMDB;
    }

    public void setIMDB(String imdb) {
        this.IMDB = imdb;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        this.Desc = desc;
    }

    public String getPostView() {
        return PostView;
    }

    public void setPostView(String postview) {
        this.PostView = postview;
    }

    public void setDubbed(String dubbed) {
    }

    public void setImageThumb(String imagethumb) {
    }

    public void setSubtitle(String subtitle) {
    }

    public void setUrl(String url) {
    }

}
