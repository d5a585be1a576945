/*
 * Carries one downloadable entry of a post to the download list, with a getter and setter per
 * field and no logic; setPostID is the one setter whose parameter name differs from its field.
 */
package lanritec.ir.DataModel;

/**
 * Holds one download-list row of a post. Every value is a String kept as given and null until set;
 * movie rows set no PostID or FileName.
 */
public class DownloadListData {

    private String Title;
    private String FileName;
    /**
     * Stored exactly as given; nothing here checks or encodes it.
     */
    private String Url;
    private String Type;
    private String Action;
    private String TypeCat;
    private String PostID;

    //get and  set
    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getAction() {
        return Action;
    }

    public void setAction(String action) {
        Action = action;
    }

    public String getTypeCat() {
        return TypeCat;
    }

    public void setTypeCat(String typeCat) {
        TypeCat = typeCat;
    }

    public String getPostID() {
        return PostID;
    }

    public void setPostID(String ID) {
        this.PostID = ID;
    }
}
